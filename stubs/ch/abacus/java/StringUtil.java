/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return true when the string is not empty
     */
    public static boolean is(@Nullable String s) {
        return !isEmpty(s);
    }

    /**
     * @return the parsed number, or the default for null or a text that is no number
     */
    public static int parseInt(@Nullable String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the parts between the separators, empty for null or an empty string
     */
    @Nonnull
    public static List<String> split(@Nullable String s, char separator) {
        final List<String> ret = new ArrayList<>();
        if (isEmpty(s)) {
            return ret;
        }
        int start = 0;
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            ret.add(s.substring(start, i));
            start = i + 1;
        }
        ret.add(s.substring(start));
        return ret;
    }

    /**
     * @return the elements in iteration order, joined with the separator
     */
    @Nonnull
    public static String listToString(@Nonnull Collection<?> values, @Nonnull String separator) {
        final StringBuilder sb = new StringBuilder();
        for (final Object value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
