/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * @return the value that ends up in the map: the one already there, otherwise the given one
     */
    @Nonnull
    public static <K, V> V putIfAbsent(@Nonnull ConcurrentMap<K, V> map, @Nonnull K key, @Nonnull V value) {
        final V previous = map.putIfAbsent(key, value);
        return previous != null ? previous : value;
    }
}
