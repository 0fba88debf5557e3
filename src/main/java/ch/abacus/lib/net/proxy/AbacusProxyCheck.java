/*
 * Tests whether a URL that should answer HTTP 204 is reachable through the given proxy settings.
 * The URL's host is registered with AbacusProxySelector so the JDK picks those settings. Proxy
 * credentials are bound to the thread when both user and password exist, and the response code
 * decides the result. Failures come back as message strings, success as null.
 */
package ch.abacus.lib.net.proxy;

import ch.abacus.java.ArrayUtil;
import ch.abacus.java.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Online connectivity test */
public final class AbacusProxyCheck {

    private static final Logger LOG = Logger.getLogger(AbacusProxyCheck.class.getSimpleName());

    public static final List<String> URLS_204_HTTP;
    public static final List<String> URLS_204_HTTPS;

    static {
        URLS_204_HTTP  = Collections.unmodifiableList(Arrays.asList("http://www.gstatic.com/generate_204",   "http://clients1.google.com/generate_204",   "http://connectivitycheck.example/generate_204" ));
        URLS_204_HTTPS = Collections.unmodifiableList(Arrays.asList("https://www.gstatic.com/generate_204", "https://clients1.google.com/generate_204", "https://connectivitycheck.example/generate_204"));
    }

    private AbacusProxyCheck() {
    }

	/**
	 * Checks that the given URL answers with HTTP 204 through the given proxy settings.
	 *
	 * @param urlString a URL answering with HTTP 204 like the entries of {@link #URLS_204_HTTPS}
	 * @param settings current valid proxy
	 * @return null on success, error / failure message on connectivity problem
	 */
	@Nullable
	public static String check204Proxy(String urlString, @Nonnull AbacusProxySettings settings) {

		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			LOG.warning(urlString + " => " + e);
			return "MalformedURL: " + urlString;
		}

		// The registration is per host and outlives this call, so later connections to the same
		// host also use these settings until replaced or dropped by the selector.
		AbacusProxySelector.register(url, settings);

		URLConnection uc;
		try {
			uc = url.openConnection();
		} catch (IOException e) {
			LOG.warning("open: " + urlString + " => " + e);
			return e.getMessage() + ": " + urlString;
		}

		// Both values must be non-empty; with only one of them the request runs without proxy
		// credentials.
		boolean proxyAuth = !StringUtil.isEmpty(settings.getUser()) && !StringUtil.isEmpty(settings.getPassword());
		if (proxyAuth) {
			AbacusAuthenticator.set("", ArrayUtil.EMPTY_CHAR_ARRAY, settings.getUser(),settings.getPassword().toCharArray());
		}

		try {
			int response;
			try {
				// getResponseCode sends the request, so proxy selection and any authentication
				// challenge happen inside this call.
				response = ((HttpURLConnection) uc).getResponseCode();
			} catch (IOException e) {
				LOG.warning("getResponse: " + urlString + " => " + e);
				return e.getMessage() + ": " + urlString;
			}

			if (response == HttpURLConnection.HTTP_NO_CONTENT)
				return null;

			LOG.warning("bad response(" + response + "): " + urlString);
			return "Bad response: " + response;
		}
		finally {
			((HttpURLConnection) uc).disconnect();
			// Clearing is tied to proxyAuth, so a caller's thread credentials stay in place when
			// this method set none.
			if (proxyAuth) {
				AbacusAuthenticator.clear();
			}
		}
	}
}
