/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Factories that spare the type arguments.
 */
public final class New {

    private New() {
    }

    @Nonnull
    public static <K, V> ConcurrentHashMap<K, V> concurrentHashMap() {
        return new ConcurrentHashMap<>();
    }

    /**
     * @return a modifiable collection of the values
     */
    @SafeVarargs
    @Nonnull
    public static <T> Collection<T> asCollection(T... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Nonnull
    public static <T> LinkedHashSet<T> linkedHashSet() {
        return new LinkedHashSet<>();
    }

    @Nonnull
    public static <T> AtomicReference<T> atomicReference() {
        return new AtomicReference<>();
    }
}
