/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

/**
 * A piece of work that may throw any exception.
 */
@FunctionalInterface
public interface Throwing {

    void run() throws Exception;
}
