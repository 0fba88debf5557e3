/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * @return the class, or null when it is missing or can't be loaded
     */
    @Nullable
    public static Class<?> classForNameLenient(@Nonnull String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
