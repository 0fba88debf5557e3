/*
 * Checks automatic detection. Settings built from no-proxy settings with both boolean flags true
 * fetch /wpad.dat once and evaluate its script for each URL. The test binds port 80 and needs the
 * hosts file that maps wpad to loopback.
 */
package ch.abacus.lib.net.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.abacus.java.net.ProxySettings;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Needs the hosts file of the surefire configuration (wpad is 127.0.0.1) and port 80.
 */
class WpadTest {

    @Test
    void autoSettingsFetchWpadDatOnceAndUseItPerUrl() throws Exception {
        final AtomicInteger fetches = new AtomicInteger();
        // Port 80 is fixed because the script is looked for at the default HTTP port of the wpad
        // host.
        try (LoopbackServer wpad = new LoopbackServer(80, ex -> {
            if (ex.getRequestURI().getPath().equals("/wpad.dat")) {
                fetches.incrementAndGet();
                LoopbackServer.respond(ex, 200, "function FindProxyForURL(url, host) {"
                        + " return dnsDomainIs(host, '.example.test') ? 'PROXY 127.0.0.1:3128' : 'DIRECT'; }");
            } else {
                // Any path other than /wpad.dat gets a 404.
                LoopbackServer.respond(ex, 404, "");
            }
        })) {
            final AbacusProxySettings auto = new AbacusProxySettings(ProxySettings.createNoProxy(), true, true);

            assertEquals(PacTest.http(3128), auto.getProxy(new URL("http://www.example.test/")));
            assertEquals(java.net.Proxy.NO_PROXY, auto.getProxy(new URL("https://other.test/")));
            // Two URLs were looked up but the script was fetched once, so it is kept across calls.
            assertEquals(1, fetches.get());
        }
    }
}
