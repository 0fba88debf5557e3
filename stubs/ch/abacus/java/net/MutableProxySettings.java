/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java.net;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Proxy settings under construction; {@link ProxySettings#ProxySettings(MutableProxySettings)} takes a copy.
 */
public final class MutableProxySettings {

    boolean direct;
    boolean pac;
    String httpHost;
    int httpPort;
    boolean useHttpForAllProtocols;
    String httpsHost;
    int httpsPort;
    Collection<String> noProxyFor;
    String user;
    String password;
    String pacUrl;

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public void setPac(boolean pac) {
        this.pac = pac;
    }

    public void setHttpHost(@Nullable String httpHost) {
        this.httpHost = httpHost;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setUseHttpForAllProtocols(boolean useHttpForAllProtocols) {
        this.useHttpForAllProtocols = useHttpForAllProtocols;
    }

    public void setHttpsHost(@Nullable String httpsHost) {
        this.httpsHost = httpsHost;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public void setNoProxyFor(@Nullable Collection<String> noProxyFor) {
        this.noProxyFor = noProxyFor;
    }

    public void setUser(@Nullable String user) {
        this.user = user;
    }

    public void setPassword(@Nullable String password) {
        this.password = password;
    }

    public void setPacUrl(@Nullable String pacUrl) {
        this.pacUrl = pacUrl;
    }
}
