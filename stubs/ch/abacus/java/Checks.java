/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Checks {

    private Checks() {
    }

    /**
     * @throws NullPointerException with the message when the value is null
     */
    @Nonnull
    public static <T> T checkNotNull(@Nullable T value, @Nonnull String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
