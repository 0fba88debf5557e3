/*
 * Checks the default settings off Windows, and ProxyInternalUtil.parseValue, which reads values in
 * the registry's ProxyServer format into MutableProxySettings. parseValue accepts a bare
 * host:port, protocol=host:port entries and scheme URLs without a port.
 */
package ch.abacus.lib.net.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ch.abacus.java.OSUtil;
import ch.abacus.java.net.MutableProxySettings;
import ch.abacus.java.net.ProxySettings;

import java.net.Proxy;
import java.net.URL;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProxyInternalUtilTest {

    @Test
    void defaultOffWindowsIsDirect() throws Exception {
        // assumeFalse marks the test as skipped, not failed, on Windows.
        assumeFalse(OSUtil.isWindows());
        final AbacusProxySettings settings = ProxyUtil.createDefault();

        assertTrue(settings.isDirectConnection());
        assertEquals(8080, settings.getProxySettings().getHttpPort());
        assertEquals(8080, settings.getProxySettings().getHttpsPort());
        assertEquals(Set.of("localhost", "127.0.0.1"), settings.getNoProxyHosts());
        assertEquals(Proxy.NO_PROXY, settings.getProxy(new URL("http://www.example.test/")));
    }

    /** @return the settings after the registry ProxyServer entries, in turn */
    private static ProxySettings parse(String... values) {
        // Each value is applied in turn to the same MutableProxySettings, so later entries add to
        // what earlier ones set.
        final MutableProxySettings m = new MutableProxySettings();
        for (final String value : values) {
            ProxyInternalUtil.parseValue(m, value);
        }
        return new ProxySettings(m);
    }

    @Test
    void registryProxyServerValues() {
        // A bare host:port with no protocol sets both HTTP and HTTPS and turns use-for-all on.
        final ProxySettings all = parse("proxy:8080");
        assertEquals("proxy", all.getHttpHost());
        assertEquals(8080, all.getHttpPort());
        assertEquals("proxy", all.getHttpsHost());
        assertEquals(8080, all.getHttpsPort());
        assertTrue(all.isUseHttpForAllProtocols());

        // Per-protocol entries keep use-for-all off. The ftp entry sets no HTTP host, as the check
        // on parse("ftp=c:21") below shows.
        final ProxySettings perProtocol = parse("http=a:3128", "https=b:443", "ftp=c:21");
        assertEquals("a", perProtocol.getHttpHost());
        assertEquals(3128, perProtocol.getHttpPort());
        assertEquals("b", perProtocol.getHttpsHost());
        assertEquals(443, perProtocol.getHttpsPort());
        assertEquals(false, perProtocol.isUseHttpForAllProtocols());

        // With a scheme prefix and no port, the port is the scheme's default: 80 for http and 443
        // for https.
        final ProxySettings prefixed = parse("http://d");
        assertEquals("d", prefixed.getHttpHost());
        assertEquals(80, prefixed.getHttpPort(), "the scheme's default port");
        assertEquals(443, parse("https://e").getHttpsPort());
        assertNull(parse("ftp=c:21").getHttpHost());

        // A non-numeric port is not caught: NumberFormatException reaches the caller.
        assertThrows(NumberFormatException.class, () -> parse("http=a:port"));
    }
}
