/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java.net;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Proxy settings: a direct connection, a PAC script URL, or manual HTTP and HTTPS proxies
 * with the hosts that are reached without them.
 */
@Immutable
public final class ProxySettings {

    private final boolean direct;
    private final boolean pac;
    @Nullable
    private final String httpHost;
    private final int httpPort;
    private final boolean useHttpForAllProtocols;
    @Nullable
    private final String httpsHost;
    private final int httpsPort;
    @Nonnull
    private final Set<String> noProxyFor;
    @Nullable
    private final String user;
    @Nullable
    private final String password;
    @Nullable
    private final String pacUrl;

    public ProxySettings(boolean direct, boolean pac,
                         @Nullable String httpHost, int httpPort,
                         boolean useHttpForAllProtocols,
                         @Nullable String httpsHost, int httpsPort,
                         @Nullable Collection<String> noProxyFor,
                         @Nullable String user, @Nullable String password, @Nullable String pacUrl) {
        this.direct = direct;
        this.pac = pac;
        this.httpHost = httpHost;
        this.httpPort = httpPort;
        this.useHttpForAllProtocols = useHttpForAllProtocols;
        this.httpsHost = httpsHost;
        this.httpsPort = httpsPort;
        this.noProxyFor = noProxyFor == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(noProxyFor));
        this.user = user;
        this.password = password;
        this.pacUrl = pacUrl;
    }

    public ProxySettings(@Nonnull MutableProxySettings s) {
        this(s.direct, s.pac, s.httpHost, s.httpPort, s.useHttpForAllProtocols, s.httpsHost, s.httpsPort,
                s.noProxyFor, s.user, s.password, s.pacUrl);
    }

    /**
     * @return one proxy for HTTP and HTTPS
     */
    @Nonnull
    public static ProxySettings createSimple(@Nonnull String host, int port) {
        return new ProxySettings(false, false, host, port, true, host, port, null, null, null, null);
    }

    /**
     * @return direct connections
     */
    @Nonnull
    public static ProxySettings createNoProxy() {
        return new ProxySettings(true, false, null, 0, false, null, 0, null, null, null, null);
    }

    public boolean isDirect() {
        return direct;
    }

    public boolean isPac() {
        return pac;
    }

    @Nullable
    public String getHttpHost() {
        return httpHost;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public boolean isUseHttpForAllProtocols() {
        return useHttpForAllProtocols;
    }

    @Nullable
    public String getHttpsHost() {
        return httpsHost;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    /**
     * @return the hosts reached without a proxy, with *. patterns; never null
     */
    @Nonnull
    public Set<String> getNoProxyFor() {
        return noProxyFor;
    }

    @Nullable
    public String getUser() {
        return user;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public String getPacUrl() {
        return pacUrl;
    }
}
