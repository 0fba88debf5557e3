/*
 * Wraps a ProxySettings value with two flags, one marking the initial platform setting and one
 * requesting automatic detection, and turns them into a java.net.Proxy for a destination URL.
 * getProxy tries, in order: a direct connection, automatic detection, a PAC file, the no-proxy
 * host list, and then the manual HTTP or HTTPS proxy addresses. getCurrent and setCustom read and
 * replace the process-wide settings through CurrentAbacusProxySettings. AbacusProxySelector falls
 * back to these settings for hosts without a registration.
 */
package ch.abacus.lib.net.proxy;

import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.net.ProxySettings;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class AbacusProxySettings {
    
    @Nonnull
    private final ProxySettings settings;
    /**
     * When true, isSet, isDirectConnection and isManualSetting all return false, whatever the
     * wrapped settings say.
     */
    private final boolean ieSetting;
    private final boolean auto;

    public AbacusProxySettings(@Nonnull ProxySettings settings) {
        this(settings, false, false);
    }
    
    @RestrictedTo({"ch.abacus.lib.net.proxy.**",
                   "ch.abacus.publ.ulc.lib.menu.ProxySettingsPane",
                   "ch.abacus.atk.servicemanager.ui.interactive.proxy.PageProxy",
                   "ch.abacus.abaclient.lib.InitHelper"})
    public AbacusProxySettings(@Nonnull ProxySettings settings, boolean ieSetting, boolean auto) {
        this.settings = settings;
        this.ieSetting = ieSetting;
        this.auto = auto;
    }
    
    @Nonnull
    public ProxySettings getProxySettings() {
        return settings;
    }
    
    /**
     * @return true unless this is the initial platform setting
     */
    public boolean isSet() {
        return !isIESetting();
    }
    
    @RestrictedTo({"ch.abacus.publ.ulc.lib.menu.ProxySettingsPane",
                   "ch.abacus.atk.servicemanager.ui.interactive.proxy.PageProxy"})
    public boolean isAuto() {
        return auto;
    }
    
    /**
     * @return false for the platform setting, otherwise true if the settings are direct
     */
    public boolean isDirectConnection() {
        if (ieSetting) {
            return false;
        } else {
            return settings.isDirect();
        }       
    }

    /**
     * @return true if neither the platform setting nor a direct connection
     */
    public boolean isManualSetting() {
        
        if (ieSetting) {
            return false;
        }
        return !isDirectConnection();
    }

    /**
     * @return true for the initial platform setting
     */
    public boolean isIESetting() {
        return ieSetting;
    }

    /**
     * @param url destination URL
     */
    @Nonnull
    public Proxy getProxy(@Nonnull URL url) {
        
        // For the platform setting this is false even if the wrapped settings are direct, so
        // evaluation continues to the auto and PAC checks.
        if (isDirectConnection()) {
            return Proxy.NO_PROXY;
        }
        
        // Automatic detection takes precedence over everything wrapped, including PAC and the
        // no-proxy hosts.
        if (auto) {
            return AutoProxyConfig.getFirstAutoProxyForURL(url);
        } 
        
        if (getProxySettings().isPac()) {
            return AutoProxyConfig.getFirstAutoProxyForURL(url, getProxySettings().getPacUrl());
        }
        
        // The no-proxy list is consulted only for manual settings; the auto and PAC results above
        // ignore it.
        if (matchNoProxyHosts(url)) {
            return Proxy.NO_PROXY;
        }
        
        // With one proxy for all protocols, an https URL also gets the HTTP proxy address.
        if (settings.isUseHttpForAllProtocols()) {
            return getHttpProxy();
        }
        
        if (url.getProtocol().equals("http")) {
            return getHttpProxy();
        }
        
        if (url.getProtocol().equals("https")) {
            return getHttpsProxy();
        }
        
        // catch all 
        return Proxy.NO_PROXY;
    }
    
    @Nonnull
    public Proxy getHttpProxy() {
        
        if (isDirectConnection()) {
            return Proxy.NO_PROXY;
        }
        
        // A missing host or port 0 means no proxy for this protocol; for example, a host with port
        // 0 gives NO_PROXY rather than a proxy on port 0.
        if (StringUtil.isEmpty(settings.getHttpHost()) || settings.getHttpPort() == 0) {
            return Proxy.NO_PROXY;
        }
        
        // Building the address from a host name makes InetSocketAddress try to resolve it now; a
        // name that does not resolve still yields a Proxy object.
        final InetSocketAddress socket = new InetSocketAddress(settings.getHttpHost(), settings.getHttpPort());
        return new Proxy(Proxy.Type.HTTP, socket);
    }
    
    @Nonnull
    public Proxy getHttpsProxy() {
        
        if (isDirectConnection()) {
            return Proxy.NO_PROXY;
        }

        if (settings.isUseHttpForAllProtocols()) {
            return getHttpProxy();
        }

        if (StringUtil.isEmpty(settings.getHttpsHost()) || settings.getHttpsPort() == 0) {
            return Proxy.NO_PROXY;
        }

        // The HTTPS proxy also uses Proxy.Type.HTTP, since java.net offers only DIRECT, HTTP and
        // SOCKS types.
        final InetSocketAddress socket = new InetSocketAddress(settings.getHttpsHost(), settings.getHttpsPort());
        return new Proxy(Proxy.Type.HTTP, socket);
    }
    
    /**
     * matches the url host with the no proxy for host patterns
     * @param url
     */
    /*package*/ boolean matchNoProxyHosts(@Nonnull URL url) {
        
        String host = url.getHost();
        for (String noProxy : getNoProxyHosts()) {
            if (matchNoProxyHost(host, noProxy)) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean matchNoProxyHost(@Nonnull String host, @Nonnull String noProxyHost) {
        
        // For example, the pattern "*.intra" becomes ".intra", so "app.intra" matches by suffix,
        // while "intra" itself matches only if listed exactly; all comparisons are case-sensitive.
        if (noProxyHost.startsWith("*.")) {
            String onlyHost = noProxyHost.substring(1);
            if (host.endsWith(onlyHost)) {
                return true;
            }
        }
        return host.equals(noProxyHost);
    }

    /**
     * @return the list of no proxy hosts, there may be host name wildcards
     */
    @Nonnull
    public Set<String> getNoProxyHosts() {
        return settings.getNoProxyFor();
    }
    
    @Nullable 
    public String getUser() {
        return settings.getUser();
    }

    @Nullable 
    public String getPassword() {
        return settings.getPassword();
    }
    
    @Nonnull
    public static AbacusProxySettings getCurrent() {
        return CurrentAbacusProxySettings.get();
    }
    
    @RestrictedTo({"ch.abacus.lib.net.proxy.AbacusProxySelector",
                   "ch.abacus.abaclient.lib.InitHelper"})
    public static void setCustom(@Nonnull AbacusProxySettings settings) {
        // requireNonNull makes a null argument fail here with a NullPointerException instead of
        // being stored as the current settings.
        CurrentAbacusProxySettings.set(Objects.requireNonNull(settings));
    }
    
    @Nonnull
    public static AbacusProxySettings createSimple(@Nonnull String host, int port) {
        return new AbacusProxySettings(ProxySettings.createSimple(host, port));
    }
    
    @Nonnull
    public static AbacusProxySettings createNoProxy() {
        return new AbacusProxySettings(ProxySettings.createNoProxy());
    }
}
