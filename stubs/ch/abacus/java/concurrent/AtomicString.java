/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java.concurrent;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A string reference that may be updated atomically.
 */
public final class AtomicString extends AtomicReference<String> {

    private static final long serialVersionUID = 1L;
}
