/*
 * Downloads a proxy auto-config script from a configured URL, by default on the wpad host, always
 * connecting directly without any proxy. The public getAutoProxyConfigScript runs the download on
 * a daemon thread and waits at most the given time. The worker passes its result and any error
 * back to the caller through atomic references. The private overload does the actual fetch and
 * decodes the body as ISO-8859-1.
 */
package ch.abacus.lib.net.proxy;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.New;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.concurrent.AtomicString;
import ch.abacus.java.io.ByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

final class Wpad {

    private final String mConfigURL;

    public Wpad(String configURL) {
        mConfigURL = configURL;
    }

    public Wpad() {
        this("http://wpad/wpad.dat");
    }

    public String getConfigURL() {
        return mConfigURL;
    }

    /**
     * Returns null when the host is unknown or the download has not finished within timeout
     * milliseconds; the worker then keeps running until its connect or read timeout of the same
     * length ends but, being a daemon, does not keep the JVM alive, and a timeout of 0 waits
     * without limit.
     */
    @Nullable
    public String getAutoProxyConfigScript(int timeout) {
        final AtomicString resultRef = new AtomicString();
        final AtomicReference<Throwable> errorRef = New.atomicReference();
        final Thread thread = new Thread(() -> {
            try {
                resultRef.set(getAutoProxyConfigScript(mConfigURL, timeout));
            } catch (final UnknownHostException ex) { // NOSONAR
                // ignored
            } catch (final Throwable ex) {
                // Any other failure is stored and rethrown unchecked on the caller's thread once
                // the join returns.
                errorRef.set(ex);
            }
        });
        thread.setName("getAutoProxyConfigScript-Thread");
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(timeout);
        } catch (final InterruptedException ex) {
            // Restores the interrupt flag before converting the exception, so callers further up
            // can still see the interrupt.
            Thread.currentThread().interrupt();
            throw ExceptionUtil.toUnchecked(ex);
        }

        final Throwable error = errorRef.get();
        if (error != null) {
            throw ExceptionUtil.toUnchecked(error);
        }
        return resultRef.get();
    }

    private static String getAutoProxyConfigScript(final String configURL, final int timeout) throws IOException {
        final URL url = new URL(configURL);
        // Proxy.NO_PROXY forces a direct connection, since this script is what decides the proxy
        // in the first place.
        final URLConnection uc = url.openConnection(Proxy.NO_PROXY);
        uc.setConnectTimeout(timeout);
        uc.setReadTimeout(timeout);
        final InputStream in = uc.getInputStream();
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtil.copyStream(in, out);

            // ISO-8859-1 maps every byte to exactly one char, so decoding never fails whatever the
            // script's real encoding.
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        } finally {
            StreamUtil.close(in);
        }
    }

}
