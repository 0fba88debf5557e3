/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
        if (isEmpty(s)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(s.split(Pattern.quote(String.valueOf(separator)), -1)));
    }

    /**
     * @return the elements in iteration order, joined with the separator
     */
    @Nonnull
    public static String listToString(@Nonnull Collection<?> values, @Nonnull String separator) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
