/*
 * Checks the selector that AbacusProxySelector.init installs as the JVM default. A host registered
 * with register wins, then the current Abacus settings, then the JDK default selector, and more
 * than three connection failures drop a registration. Both tests change JVM-wide state: system
 * properties, the default selector and custom settings, and they leave it changed.
 */
package ch.abacus.lib.net.proxy;

import static ch.abacus.lib.net.proxy.PacTest.http;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbacusProxySelectorTest {

    @Test
    void selectsPerHostThenCurrentThenJdkDefault() throws Exception {
        // These are set before init so that the JDK default selector has an ftp proxy to return
        // when the Abacus rules give none for an ftp URL.
        System.setProperty("ftp.proxyHost", "127.0.0.1");
        System.setProperty("ftp.proxyPort", "2121");
        AbacusProxySelector.init();
        final ProxySelector selector = ProxySelector.getDefault();
        AbacusProxySettings.setCustom(AbacusProxySettings.createSimple("127.0.0.1", 3128));
        // The host is registered with an http URL, but the https lookup below still gets 8888, so
        // the registration matches by host and not by scheme.
        AbacusProxySelector.register(new URL("http://registered.test/"), AbacusProxySettings.createSimple("127.0.0.1", 8888));

        assertEquals(List.of(http(8888)), selector.select(URI.create("https://registered.test/x")));
        assertEquals(List.of(http(3128)), selector.select(URI.create("http://other.test/")));
        // The simple settings give nothing for ftp here, so the request falls through to the JDK
        // selector. That selector reports an unresolved address, which is why the expected value
        // uses createUnresolved and not the resolved address from http(port).
        assertEquals(List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", 2121))),
                selector.select(URI.create("ftp://other.test/")), "the JDK default's answer");
    }

    @Test
    void registrationIsDroppedAfterMoreThanThreeFailures() throws Exception {
        AbacusProxySelector.init();
        final ProxySelector selector = ProxySelector.getDefault();
        AbacusProxySettings.setCustom(AbacusProxySettings.createSimple("127.0.0.1", 3128));
        final URI uri = URI.create("http://failing.test/");
        AbacusProxySelector.register(uri.toURL(), AbacusProxySettings.createSimple("127.0.0.1", 8888));
        final SocketAddress address = new InetSocketAddress("127.0.0.1", 8888);

        // Three failures leave the registration in place; the fourth one below removes it, and the
        // host then gets the current settings' 3128.
        for (int i = 0; i < 3; i++) {
            selector.connectFailed(uri, address, new IOException("refused"));
        }
        assertEquals(List.of(http(8888)), selector.select(uri));
        selector.connectFailed(uri, address, new IOException("refused"));
        assertEquals(List.of(http(3128)), selector.select(uri));
    }
}
