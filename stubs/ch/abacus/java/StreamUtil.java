/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Closes quietly: null and failures are ignored.
     */
    public static void close(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Copies everything that is left in the input to the output; neither is closed.
     */
    public static void copyStream(@Nonnull InputStream in, @Nonnull OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
