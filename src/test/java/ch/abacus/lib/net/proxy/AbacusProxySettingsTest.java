/*
 * Checks how AbacusProxySettings.getProxy picks a proxy for a URL from its scheme and host. It
 * covers no-proxy settings, a simple single proxy, separate HTTP and HTTPS proxies,
 * use-HTTP-for-all, and no-proxy host patterns. Proxy.NO_PROXY is the answer for a direct
 * connection.
 */
package ch.abacus.lib.net.proxy;

import static ch.abacus.lib.net.proxy.PacTest.http;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.abacus.java.net.MutableProxySettings;
import ch.abacus.java.net.ProxySettings;

import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbacusProxySettingsTest {

    @Test
    void proxyForUrl() throws Exception {
        final URL http = new URL("http://www.example.test/");
        final URL https = new URL("https://www.example.test/");
        assertEquals(Proxy.NO_PROXY, AbacusProxySettings.createNoProxy().getProxy(http));
        final AbacusProxySettings simple = AbacusProxySettings.createSimple("127.0.0.1", 3128);
        assertEquals(http(3128), simple.getProxy(http));
        // Simple settings send https through the same 3128 proxy as http.
        assertEquals(http(3128), simple.getProxy(https));

        final MutableProxySettings m = new MutableProxySettings();
        m.setHttpHost("127.0.0.1");
        m.setHttpPort(3128);
        // With only an HTTP host set and use-for-all off, https goes direct instead of borrowing
        // the HTTP proxy.
        assertEquals(Proxy.NO_PROXY, new AbacusProxySettings(new ProxySettings(m)).getProxy(https), "no HTTPS proxy");
        m.setHttpsHost("127.0.0.1");
        m.setHttpsPort(3129);
        final AbacusProxySettings separate = new AbacusProxySettings(new ProxySettings(m));
        assertEquals(http(3128), separate.getProxy(http));
        assertEquals(http(3129), separate.getProxy(https));
        // No ftp proxy is configured and use-for-all is off, so ftp goes direct.
        assertEquals(Proxy.NO_PROXY, separate.getProxy(new URL("ftp://www.example.test/")));
        m.setUseHttpForAllProtocols(true);
        // With use-for-all on, https goes to the HTTP proxy's 3128 even though an HTTPS proxy on
        // 3129 is still set.
        assertEquals(http(3128), new AbacusProxySettings(new ProxySettings(m)).getProxy(https), "HTTP for all");
    }

    @Test
    void noProxyHosts() throws Exception {
        final MutableProxySettings m = new MutableProxySettings();
        m.setUseHttpForAllProtocols(true);
        m.setHttpHost("127.0.0.1");
        m.setHttpPort(3128);
        m.setNoProxyFor(List.of("intra.test", "*.corp.test"));
        final AbacusProxySettings settings = new AbacusProxySettings(new ProxySettings(m));

        assertEquals(Proxy.NO_PROXY, settings.getProxy(new URL("http://intra.test/")));
        assertEquals(Proxy.NO_PROXY, settings.getProxy(new URL("https://www.corp.test/")));
        assertEquals(http(3128), settings.getProxy(new URL("http://sub.intra.test/")), "exact names match exactly");
        assertEquals(http(3128), settings.getProxy(new URL("http://corp.test/")), "*. needs a subdomain");
    }
}
