/*
 * Sends real HttpURLConnection requests to loopback servers with the Abacus authenticator and
 * selector installed. Server credentials apply only inside AbacusAuthenticator.execute, and proxy
 * credentials come from whatever settings are current at request time. check204Proxy is checked
 * for success, a wrong status, a bad URL and a refused connection. One proxy server, started once
 * for the class, checks a fixed Basic Proxy-Authorization value, and each test first sets custom
 * settings because they are JVM-wide.
 */
package ch.abacus.lib.net.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.java.net.MutableProxySettings;
import ch.abacus.java.net.ProxySettings;

import com.sun.net.httpserver.BasicAuthenticator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticatorTest {

    /**
     * This is the exact header a client sends for puser/ppass, and the proxy compares the whole
     * string.
     */
    private static final String PROXY_CREDENTIALS = "Basic "
            + Base64.getEncoder().encodeToString("puser:ppass".getBytes(StandardCharsets.UTF_8));

    /** Asks for proxy credentials, then answers as the destination: 204 for /generate_204, else 200. */
    private static LoopbackServer proxy;

    @BeforeAll
    static void init() throws IOException {
        // Installed once before any request. The authenticator is what answers the proxy's 407 and
        // the server's 401 challenges below.
        AbacusAuthenticator.init();
        AbacusProxySelector.init();
        proxy = new LoopbackServer(0, ex -> {
            if (!PROXY_CREDENTIALS.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                // A 407 with a Basic Proxy-Authenticate header makes the client ask the default
                // authenticator for proxy credentials and send the request again.
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                LoopbackServer.respond(ex, 407, "");
            } else {
                LoopbackServer.respond(ex, ex.getRequestURI().getPath().equals("/generate_204") ? 204 : 200, "via proxy");
            }
        });
    }

    @AfterAll
    static void stop() {
        proxy.close();
    }

    private static AbacusProxySettings proxySettings(String user, String password) {
        final MutableProxySettings m = new MutableProxySettings();
        m.setHttpHost("127.0.0.1");
        m.setHttpPort(proxy.port());
        // Use-for-all sends every scheme to the test proxy.
        m.setUseHttpForAllProtocols(true);
        m.setUser(user);
        m.setPassword(password);
        return new AbacusProxySettings(new ProxySettings(m));
    }

    private static int get(String url) throws IOException {
        // getResponseCode returns 401 or 407 as a number instead of throwing, which lets the tests
        // compare status codes.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    void serverCredentialsAreThreadBoundAndNotCached() throws Exception {
        // Direct settings send the request straight to the loopback server, so only the server's
        // 401 challenge comes into play.
        AbacusProxySettings.setCustom(AbacusProxySettings.createNoProxy());
        try (LoopbackServer server = new LoopbackServer(0, ex -> LoopbackServer.respond(ex, 200, "secret"))) {
            server.context.setAuthenticator(new BasicAuthenticator("realm") {
                @Override
                public boolean checkCredentials(String user, String password) {
                    return "suser".equals(user) && "spass".equals(password);
                }
            });
            final String url = server.url("/basic");

            // The credentials are given only for the duration of the supplier, so the same request
            // made afterwards gets 401.
            assertEquals(200, (int) AbacusAuthenticator.execute("suser", "spass", () -> get(url)));
            assertEquals(401, get(url), "outside execute");
            // With wrong credentials, execute throws instead of returning 401. The cause chain is
            // walked down to the exception with that message, because it may arrive wrapped.
            final Exception e = assertThrows(Exception.class, () -> AbacusAuthenticator.execute("suser", "wrong", () -> get(url)),
                    "other credentials are not answered from a cache");
            Throwable t = e;
            while (t.getCause() != null && !"HTTP 401 unauthorized".equals(t.getMessage())) {
                t = t.getCause();
            }
            assertEquals("HTTP 401 unauthorized", t.getMessage());
        }
    }

    @Test
    void proxyCredentialsComeFromTheCurrentSettings() throws Exception {
        // The same URL gives 200 or 407 depending only on which settings are current, so proxy
        // credentials are read on each challenge rather than kept from the first request.
        AbacusProxySettings.setCustom(proxySettings("puser", "ppass"));
        assertEquals(200, get("http://www.example.test/page"));

        AbacusProxySettings.setCustom(proxySettings(null, null));
        assertEquals(407, get("http://www.example.test/page"));
    }

    @Test
    void check204Proxy() throws Exception {
        // Current settings are direct, yet the request still goes through the test proxy, so
        // check204Proxy uses the settings it is given and not the current ones.
        AbacusProxySettings.setCustom(AbacusProxySettings.createNoProxy());
        final AbacusProxySettings settings = proxySettings("puser", "ppass");

        // A null result means success: the proxy answered 204 for /generate_204.
        assertNull(AbacusProxyCheck.check204Proxy("http://connectivity.test/generate_204", settings));
        assertEquals("Bad response: 200", AbacusProxyCheck.check204Proxy("http://connectivity.test/other", settings));
        // An unparsable URL gives "MalformedURL: " followed by the input.
        assertEquals("MalformedURL: no url", AbacusProxyCheck.check204Proxy("no url", settings));
        final int closedPort;
        // Opening and closing a socket on port 0 yields a port that nothing listens on afterwards,
        // so the direct connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        final String refused = AbacusProxyCheck.check204Proxy("http://127.0.0.1:" + closedPort + "/generate_204",
                AbacusProxySettings.createNoProxy());
        assertNotNull(refused);
        assertTrue(refused.contains("Connection refused"), refused);
    }
}
