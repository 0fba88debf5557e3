package ch.abacus.lib.net.proxy;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.LogUtil;
import ch.abacus.java.New;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * JDK proxy selection mechanism hook with supported proxy decision per destination host (~ {@link HostProxyInfo#host}).
 * <p>
 * Non-HTTP/s connections are passed to the JDK default selector.
 */
public final class AbacusProxySelector extends ProxySelector {

    private static final Logger LOG = Logger.getLogger(AbacusProxySelector.class.getSimpleName());
    
    /**
     * Configuration based on host name of registered URLs.
     */
    @Reviewed("CR-ATK-183")
    private static final Map<String, HostProxyInfo> SETTINGS_BY_REMOTE_HOST = New.concurrentHashMap();
    /**
     * The JDK default selector (for pass-through of non-HTTP/s connections)
     */
    @Nullable 
    private final ProxySelector defaultSelector;
    /**
     * SocketAddress-specific failure counters of registered hosts
     */
    private final ConcurrentMap<SocketAddress, AtomicInteger> failureCounters;
    
    @TestOnly
    public static void initTestOnly() {
        init();
    }
    
    /**
     * Configures {@link ProxySelector#setDefault(java.net.ProxySelector) the JDK default proxy selector}
     * with a host name based multiplexing built over the JDK default one.
     */
    public static void init() {
        
        ProxySelector ps = ProxySelector.getDefault();
        if (ps instanceof AbacusProxySelector) {
            return;
        }
        ProxySelector.setDefault(new AbacusProxySelector(ps));
    }
    
    private AbacusProxySelector(@Nullable ProxySelector defaultSelector) {
        this.defaultSelector  = defaultSelector;
        this.failureCounters  = New.concurrentHashMap();
    }
    
    /**
     * Register a host name based dispatch 
     * <p>
     * The override is valid until superseded by a new {@link #register(java.net.URL, AbacusProxySettings)} call
     * or dropped after repeated connection failures.
     * 
     * @param url HTTP/HTTPS URL with expected host name being used to dispatch 
     * @param settings specialized proxy configuration of the particular host or {@link AbacusProxySettings#createNoProxy()}
     *                 (in order to bypass any global proxies knowingly)
     */
    @RestrictedTo({"ch.abacus.lib.net.proxy.AbacusProxyCheck", 
                   "ch.abacus.ulc.server.uitest.movie.runtime.HttpGetStarter"})
    public static void register(@Nonnull URL url, @Nonnull AbacusProxySettings settings) {
        
        HostProxyInfo hpi = new HostProxyInfo(url.getHost(), url.getPort(), url.getProtocol(), settings);
        SETTINGS_BY_REMOTE_HOST.put(url.getHost(), hpi);
    }
    
    /**
     * {@inheritDoc }
     * <p>
     * Upon a valid HTTP/HTTPS scheme based dispatch this method will pick the registered
     * settings of the host - or the {@link AbacusProxySettings#getCurrent() current / global state}.
     */
    @Override
    public List<Proxy> select(@Nullable URI uri) {
        
        if (uri == null) {
            throw new IllegalArgumentException("URI can't be null.");
        }
        String host = uri.getHost();
        if (host == null) {
            throw new IllegalArgumentException("Host can't be null, URI: " + uri);
        }

        if (isUrlProtocol(uri)) {

            HostProxyInfo hpi = SETTINGS_BY_REMOTE_HOST.get(host);

            AbacusProxySettings settings;
            if (hpi != null) {
                settings = hpi.getSettings();
            } else {
                settings = AbacusProxySettings.getCurrent();
            }
            return select(uri, settings);
        }
        else {
            if (defaultSelector != null) {
                return defaultSelector.select(uri);
            } else {
                return Collections.singletonList(Proxy.NO_PROXY);
            }
        }
    }
    
    @Nonnull
    private List<Proxy> select(@Nonnull URI uri, @Nonnull AbacusProxySettings settings) {
        
        try {
            return Collections.singletonList(settings.getProxy(uri.toURL()));
        } catch (MalformedURLException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * Logs the failure; a registered host is dropped after more than 3 failures,
     * other connections are passed to the JDK default selector.
     * <p>
     * {@inheritDoc }
     */
    @Override
    public void connectFailed(@Nullable URI uri, @Nullable SocketAddress address, @Nullable IOException exception) {

        if (uri == null || address == null || exception == null) {
            throw new IllegalArgumentException("Arguments can't be null.");
        }

        LogUtil.throttleLog(LOG, Level.WARNING, uri.getHost() + " / " + address + " / " + exception.getMessage() + " => %s", uri.toString());

        String host = uri.getHost();
        HostProxyInfo hpi = SETTINGS_BY_REMOTE_HOST.get(host);
        if (hpi != null && isUrlProtocol(uri)) {            

            // drop the host registration after more than 3 failures
            AtomicInteger counter = CollectionUtil.putIfAbsent(failureCounters, address, new AtomicInteger());
            if (counter.incrementAndGet() > 3) {
                failureCounters.remove(address);
                SETTINGS_BY_REMOTE_HOST.remove(uri.getHost());
            }
        }
        else {
            if (defaultSelector != null) {
                defaultSelector.connectFailed(uri, address, exception);
            }
        }
    }
    
    private static boolean isUrlProtocol(@Nonnull URI uri) {

        String protocol = uri.getScheme();
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }
    
    private static class HostProxyInfo {

        private final String                 host;
        private final int                    port;
        private final String                 protocol;
        private final AbacusProxySettings settings;
        
        private       InetSocketAddress      address;
        
        HostProxyInfo(String host, int port, String protocol, @Nonnull AbacusProxySettings settings) {
            
            this.host = host;
            if (port > 0) {
                this.port = port;
            } 
            else if ("http".equalsIgnoreCase(protocol)) {
                this.port = 80;   
            } 
            else if ("https".equalsIgnoreCase(protocol)) {
                this.port = 443;   
            } 
            else {
                throw new IllegalArgumentException("please specify a valid port");
            }
            
            this.protocol = protocol;
            this.settings = settings;
        }
        
        String getHost() {
            return host;
        }
        int getPort() {
            return port;
        }
        String getProtocol() {
            return protocol;
        }
        @Nonnull
        AbacusProxySettings getSettings() {
            return settings;
        }
        
        /** lazily created socket address of the remote host */
        @Nonnull
        InetSocketAddress getAddress() {
            
            if (address != null) {
                return address;
            }
            
            address = new InetSocketAddress(host, port);
            return address;
        }
    }
}
