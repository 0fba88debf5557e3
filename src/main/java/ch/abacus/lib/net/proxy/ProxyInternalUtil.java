/*
 * Builds the default proxy configuration: on Windows from the current user's Internet Settings
 * registry values, elsewhere from fixed direct settings. createDefault calls readIESettings. That
 * method returns one of three things: a PAC-script configuration, a configuration that parseValue
 * builds from the ProxyServer entries plus the ProxyOverride exclusions, or null when no usable
 * proxy is configured. On null, createDefault falls back to fixed host values and passes the auto
 * flag as true.
 */
package ch.abacus.lib.net.proxy;

import ch.abacus.java.LogLevel;
import ch.abacus.java.New;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.net.MutableProxySettings;
import ch.abacus.java.net.ProxySettings;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Collection;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class ProxyInternalUtil {

    private ProxyInternalUtil() {
        // no instances
    }

    @Nonnull
    static AbacusProxySettings createDefault() {
        // Off Windows no registry is read: the settings are direct, with both ports 8080 and the
        // loopback names excluded.
        if (!OSUtil.isWindows()) {
            final MutableProxySettings ret = new MutableProxySettings();
            ret.setDirect(true);
            ret.setHttpPort(8080);
            ret.setHttpsPort(8080);
            ret.setNoProxyFor(New.asCollection("localhost", "127.0.0.1"));
            return new AbacusProxySettings(new ProxySettings(ret));
        }

        ProxySettings settings = readIESettings();
        // auto is true exactly when the registry gave no settings, so only the fallback built
        // below is marked with it.
        final boolean auto = settings == null;
        if (settings == null) {
            settings = new ProxySettings(false, false, //
                    "proxy", 8080, //
                    true, //
                    "proxy", 8080, //
                    createDefaultNoProxyFor(), //
                    null, null, null);
        }
        return new AbacusProxySettings(settings, true, auto);
    }

    @Nullable
    static ProxySettings readIESettings() {
        // All values come from this key under HKEY_CURRENT_USER, read through JNA's Advapi32Util.
        final String key = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

        if (Advapi32Util.registryValueExists(//
                WinReg.HKEY_CURRENT_USER, //
                key, //
                "AutoConfigURL")) {
            final String autoConfigUrl = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key,
                    "AutoConfigURL");

            // A non-empty AutoConfigURL wins over any ProxyServer or ProxyEnable value; an empty
            // one falls through to the manual checks.
            if (StringUtil.is(autoConfigUrl)) {
                return new ProxySettings(//
                        false, //
                        true, null, 0, //
                        true, //
                        null, 0, //
                        null, null, null, autoConfigUrl);
            }
        }

        // Without a ProxyServer value, or with ProxyEnable present and 0, the method returns null;
        // a missing ProxyEnable counts as enabled.
        if (!Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, key, "ProxyServer")) {
            return null;
        }

        if (Advapi32Util.registryValueExists(//
                WinReg.HKEY_CURRENT_USER, //
                key, //
                "ProxyEnable")) {
            final int proxyEnable = Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, key, "ProxyEnable");
            if (proxyEnable == 0) {
                return null;
            }
        }

        final String proxyServer = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key, "ProxyServer");
        if (proxyServer == null) {
            return null;
        } else if (!StringUtil.isEmpty(proxyServer)) {
            Logger.getLogger(ProxyInternalUtil.class.getName())
                    .log(LogLevel.DEBUG_INFO, "ProxyServer from registry: " + proxyServer);
        }

        final MutableProxySettings ret = new MutableProxySettings();
        // Starts with the loopback names from createDefaultNoProxyFor and then gains each
        // ProxyOverride entry.
        Collection<String> noProxyFor = createDefaultNoProxyFor();
        if (Advapi32Util.registryValueExists(//
                WinReg.HKEY_CURRENT_USER, //
                key, //
                "ProxyOverride")) {
            final String proxyOverride = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key,
                    "ProxyOverride");

            if (proxyOverride != null) {
                final StringTokenizer st = new StringTokenizer(proxyOverride, ";");
                while (st.hasMoreTokens()) {
                    final String token = st.nextToken();

                    if ("<local>".equals(token)) {
                        noProxyFor.add("localhost");
                        noProxyFor.add("127.0.0.1");
                    } else {
                        noProxyFor.add(token);
                    }
                }
            }
        }
        ret.setNoProxyFor(noProxyFor);

        // Each ';'-separated ProxyServer entry updates ret in turn, so a later entry for the same
        // protocol overwrites an earlier one; an empty value yields no tokens and parseValue is
        // never called.
        final StringTokenizer st = new StringTokenizer(proxyServer, ";");
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            parseValue(ret, token);
        }

        return new ProxySettings(ret);
    }

    static void parseValue(@Nonnull final MutableProxySettings settings, @Nonnull String value) {
        int port = 0;
        final String lowered = value.toLowerCase();
        // A scheme prefix only supplies the default port, 80 or 443, used when no :port follows;
        // this match ignores case, but the protocol names compared below do not.
        if (lowered.startsWith("http://")) {
            value = value.substring("http://".length());
            port = 80;
        } else if (lowered.startsWith("https://")) {
            value = value.substring("https://".length());
            port = 443;
        }

        String protocol = "";
        int eq = value.indexOf('=');

        // eq becomes the index where the host starts: just after the '=' when a protocol name
        // precedes it, 1 for a bare leading '=', and 0 when there is no '='.
        if (eq > 0) {
            protocol = value.substring(0, eq);
            ++eq;
        } else if (eq == 0) {
            eq = 1;
        } else {
            eq = 0;
        }

        // The colon search starts at the host, so "http=proxy:3128" gives server proxy and port
        // 3128; a non-numeric port makes Integer.parseInt throw NumberFormatException, and a
        // missing one leaves port 0 unless a scheme prefix set it.
        final int colon = value.indexOf(':', eq);

        final String server;
        if (colon >= 0) {
            server = value.substring(eq, colon);
            port = Integer.parseInt(value.substring(colon + 1));
        } else {
            server = value.substring(eq);
        }

        // An entry without a protocol, such as "proxy:8080", sets both HTTP and HTTPS and turns on
        // use-HTTP-for-all protocols; any protocol other than http and https, such as
        // "ftp=host:21", is ignored.
        if (protocol.equals("")) {
            settings.setUseHttpForAllProtocols(true);
            settings.setHttpHost(server);
            settings.setHttpPort(port);
            settings.setHttpsHost(server);
            settings.setHttpsPort(port);
        } else if (protocol.equals("http")) {
            settings.setHttpHost(server);
            settings.setHttpPort(port);
        } else if (protocol.equals("https")) {
            settings.setHttpsHost(server);
            settings.setHttpsPort(port);
        }
    }

    @Nonnull
    private static Collection<String> createDefaultNoProxyFor() {
        // A new modifiable collection on every call, because readIESettings adds override entries
        // to it.
        Collection<String> ret = New.linkedHashSet();
        ret.add("localhost");
        ret.add("127.0.0.1");
        return ret;
    }

}
