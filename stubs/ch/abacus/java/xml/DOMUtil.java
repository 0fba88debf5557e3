/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java.xml;

import electric.xml.Element;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DOMUtil {

    private DOMUtil() {
    }

    /**
     * Appends a child element, with the text unless it is null.
     */
    public static void addElement(@Nonnull Element parent, @Nonnull String name, @Nullable String text) {
        final Element ret = new Element(name);
        if (text != null) {
            ret.setText(text);
        }
        parent.appendChild(ret);
    }
}
