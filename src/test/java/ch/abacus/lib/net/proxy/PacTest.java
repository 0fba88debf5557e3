/*
 * Exercises PAC support. Settings in PAC mode fetch a script from a loopback server and turn its
 * first result into a Proxy, and PACScriptEvaluator reloads the script only after its reload
 * interval and keeps the last good script when the server fails. The PAC helper functions are
 * evaluated inside a served script, and AutoProxyConfig's result parsing is checked, including
 * malformed results. The static http(port) helper builds the expected HTTP proxy and is shared by
 * the other tests in the package.
 */
package ch.abacus.lib.net.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacTest {

    private static final String SCRIPT = "function FindProxyForURL(url, host) {\n"
            + "  if (shExpMatch(url, '*/socks/*')) return 'SOCKS 127.0.0.1:1080';\n"
            + "  if (dnsDomainIs(host, '.corp.test')) return 'PROXY 127.0.0.1:3128; DIRECT';\n"
            + "  if (isPlainHostName(host)) return 'DIRECT';\n"
            + "  if (isInNet(dnsResolve(host), '127.0.0.0', '255.0.0.0')) return 'PROXY 127.0.0.1:8888';\n"
            + "  return 'PROXY 127.0.0.1:3129';\n"
            + "}\n";

    static Proxy http(int port) {
        // The address is resolved. InetSocketAddress equality tells it apart from an unresolved
        // one, so it matches only proxies built from a resolved 127.0.0.1.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
    }

    @Test
    void pacSettingsTakeTheScriptsFirstProxy(@TempDir Path dir) throws Exception {
        try (LoopbackServer pac = new LoopbackServer(0, ex -> LoopbackServer.respond(ex, 200, SCRIPT))) {
            final Path file = dir.resolve("InternetSettings.xml");
            Files.writeString(file, "<InternetSettings><Proxy><Setting>PAC</Setting><PacUrl>"
                    + pac.url("/proxy.pac") + "</PacUrl></Proxy></InternetSettings>");
            final AbacusProxySettings settings = new AbacusProxySettings(AbacusProxySettingsFile.load(file.toFile()));

            assertEquals(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)),
                    settings.getProxy(new URL("http://www.corp.test/socks/x")));
            assertEquals(http(3128), settings.getProxy(new URL("https://www.corp.test/")));
            // "intranet" has no dot, so isPlainHostName holds and DIRECT becomes NO_PROXY.
            assertEquals(Proxy.NO_PROXY, settings.getProxy(new URL("http://intranet/")));
            assertEquals(http(8888), settings.getProxy(new URL("http://127.0.0.1/")));
            assertEquals(http(3129), settings.getProxy(new URL("http://unknown.example.test/")));
        }
    }

    @Test
    void changedScriptIsUsedAfterTheReloadInterval() throws Exception {
        // The handler reads answer on each request, so setting it changes what the next fetch
        // serves.
        final AtomicReference<String> answer = new AtomicReference<>("PROXY 127.0.0.1:1111");
        try (LoopbackServer pac = new LoopbackServer(0, ex -> LoopbackServer.respond(ex, 200,
                "function FindProxyForURL(url, host) { return '" + answer.get() + "'; }"))) {
            final PACScriptEvaluator evaluator = new PACScriptEvaluator(pac.url("/proxy.pac"));
            // While the 60-second interval runs, calls reuse the loaded script, so the changed
            // answer is not seen yet.
            evaluator.setReloadCheckIntervallMS(60_000);
            final URL url = new URL("http://www.example.test/");
            assertEquals("PROXY 127.0.0.1:1111", evaluator.findProxyForURL(url));

            answer.set("PROXY 127.0.0.1:2222");
            assertEquals("PROXY 127.0.0.1:1111", evaluator.findProxyForURL(url), "within the interval");
            // An interval of 0 lets the next call fetch the script again.
            evaluator.setReloadCheckIntervallMS(0);
            assertEquals("PROXY 127.0.0.1:2222", evaluator.findProxyForURL(url));
        }
    }

    @Test
    void scriptIsLoadedOnceServedAndKeptWhileTheServerFails() throws Exception {
        // The server starts at 404, so no script loads and findProxyForURL returns null.
        final AtomicInteger status = new AtomicInteger(404);
        try (LoopbackServer pac = new LoopbackServer(0, ex -> LoopbackServer.respond(ex, status.get(),
                "function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:1111'; }"))) {
            final PACScriptEvaluator evaluator = new PACScriptEvaluator(pac.url("/proxy.pac"));
            // With an interval of 0, every call tries to fetch again, which is what lets the later
            // 200 and 500 answers take effect.
            evaluator.setReloadCheckIntervallMS(0);
            final URL url = new URL("http://www.example.test/");
            assertNull(evaluator.findProxyForURL(url));
            status.set(200);
            assertEquals("PROXY 127.0.0.1:1111", evaluator.findProxyForURL(url), "loaded once served");
            status.set(500);
            // A 500 response leaves the last loaded script in use.
            assertEquals("PROXY 127.0.0.1:1111", evaluator.findProxyForURL(url), "kept on a server error");
        }
    }

    @Test
    void helperFunctions() throws Exception {
        // The arguments come from the current date and time, so the expected results hold on any
        // day.
        final LocalDateTime now = LocalDateTime.now();
        final String today = now.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase();
        final String tomorrow = now.plusDays(1).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase();
        final String month = now.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase();
        final int h = now.getHour();
        final String calls = "[localHostOrDomainIs('www', 'www.corp.test'), localHostOrDomainIs('www.other.test', 'www.corp.test'),"
                + " dnsDomainLevels('a.b.test'), isResolvable('localhost'), isResolvable('nowhere.test'), shExpMatch('a.test', 'a?test'),"
                + " weekdayRange('" + today + "'), weekdayRange('" + tomorrow + "'), weekdayRange('" + tomorrow + "', '" + today + "'),"
                + " dateRange('" + month + "'), dateRange(" + now.getYear() + ", " + (now.getYear() + 1) + "), dateRange(" + (now.getYear() + 1) + "),"
                + " timeRange(" + h + "), timeRange(" + (h + 1) % 24 + ", " + (h + 23) % 24 + ")].join(' ')";
        try (LoopbackServer pac = new LoopbackServer(0, ex -> LoopbackServer.respond(ex, 200,
                "function FindProxyForURL(url, host) { return " + calls + "; }"))) {
            // join(' ') puts the fourteen results into one space-separated string.
            assertEquals("true false 2 true false true true false true true true false true false",
                    new PACScriptEvaluator(pac.url("/proxy.pac")).findProxyForURL(new URL("http://x.test/")));
        }
    }

    @Test
    void pacResultParsing() {
        // Only the first entry of the list is turned into a Proxy.
        assertEquals(http(8080), AutoProxyConfig.getFirstAutoProxyForURL("PROXY 127.0.0.1:8080; SOCKS 127.0.0.1:1080; DIRECT"));
        assertEquals(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)),
                AutoProxyConfig.getFirstAutoProxyForURL("SOCKS 127.0.0.1:1080"));
        // Surrounding blanks are ignored.
        assertEquals(Proxy.NO_PROXY, AutoProxyConfig.getFirstAutoProxyForURL(" DIRECT "));
        // The cast selects the String overload for the null argument, and null means a direct
        // connection.
        assertEquals(Proxy.NO_PROXY, AutoProxyConfig.getFirstAutoProxyForURL((String) null));
        // These fail in turn for a missing address, a missing port, a non-numeric port and the
        // unsupported HTTPS type. The last one fails even though its first entry is DIRECT, so
        // later entries are checked as well.
        for (final String malformed : new String[]{"PROXY", "PROXY 127.0.0.1", "PROXY 127.0.0.1:port",
                "HTTPS 127.0.0.1:443", "DIRECT; PROXY 127.0.0.1"}) {
            assertThrows(IllegalArgumentException.class, () -> AutoProxyConfig.getFirstAutoProxyForURL(malformed), malformed);
        }
    }
}
