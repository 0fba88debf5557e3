/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java.io;

/**
 * An in-memory output stream, as the JDK's.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
