/*
 * Example: for each URL, the proxy that the library picks with the settings of an InternetSettings.xml
 * file, and whether the URL answers HTTP 204 through it.
 *
 * Usage: ProxyCheck <InternetSettings.xml> <url>...
 */
import ch.abacus.java.PropertiesUtil;
import ch.abacus.lib.net.proxy.AbacusAuthenticator;
import ch.abacus.lib.net.proxy.AbacusProxyCheck;
import ch.abacus.lib.net.proxy.AbacusProxySelector;
import ch.abacus.lib.net.proxy.AbacusProxySettings;

import java.io.File;
import java.net.ProxySelector;
import java.net.URI;

public final class ProxyCheck {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: ProxyCheck <InternetSettings.xml> <url>...");
            System.exit(2);
        }
        PropertiesUtil.setDefaultProxyConfigFile(new File(args[0]));
        AbacusProxySelector.init();
        AbacusAuthenticator.init();
        for (int i = 1; i < args.length; i++) {
            final String url = args[i];
            System.out.println(url + " proxy: " + ProxySelector.getDefault().select(URI.create(url)));
            final String failure = AbacusProxyCheck.check204Proxy(url, AbacusProxySettings.getCurrent());
            System.out.println(url + " check: " + (failure == null ? "OK (HTTP 204)" : failure));
        }
    }
}
