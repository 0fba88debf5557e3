/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.util.logging.Level;

/**
 * Additional java.util.logging levels.
 */
public final class LogLevel extends Level {

    private static final long serialVersionUID = 1L;

    /** Logged whatever the configured level. */
    public static final Level ALWAYS = new LogLevel("ALWAYS", Integer.MAX_VALUE - 1);

    /** Detail for diagnosis, between FINE and CONFIG. */
    public static final Level DEBUG_INFO = new LogLevel("DEBUG_INFO", 600);

    private LogLevel(String name, int value) {
        super(name, value);
    }
}
