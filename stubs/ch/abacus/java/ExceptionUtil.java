/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * @return the throwable itself when unchecked, otherwise wrapped in a {@link RuntimeException} to throw
     * @throws Error an error is thrown as it is
     */
    @Nonnull
    public static RuntimeException toUnchecked(@Nonnull Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable instanceof IOException) {
            return new UncheckedIOException((IOException) throwable);
        }
        return new RuntimeException(throwable);
    }
}
