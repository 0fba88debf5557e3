/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

public final class ArrayUtil {

    public static final char[] EMPTY_CHAR_ARRAY = new char[0];

    private ArrayUtil() {
    }
}
