/*
 * Stand-in for Electric XML (electric.xml), which no registry serves: written from this project's
 * callers, with only the members they call, handing the work on to the JDK's DOM parser and transformer.
 */
package electric.xml;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An XML element.
 */
public class Element {

    @Nonnull
    final org.w3c.dom.Element node;

    /**
     * @param name the tag name of a new element, not yet in a document
     */
    public Element(@Nonnull String name) {
        this(Document.newDom().createElement(name));
    }

    Element(@Nonnull org.w3c.dom.Element node) {
        this.node = node;
    }

    /**
     * Moves the child to the end of this element's children.
     */
    public void appendChild(@Nonnull Element child) {
        node.appendChild(node.getOwnerDocument().adoptNode(child.node));
    }

    /**
     * @return the first child element with the name, or null
     */
    @Nullable
    public Element getElement(@Nonnull String name) {
        return Document.childElement(node, name);
    }

    /**
     * @return the text of this element
     */
    @Nonnull
    public String getString() {
        return node.getTextContent();
    }

    /**
     * Replaces the content of this element with the text.
     */
    public void setText(@Nonnull String text) {
        node.setTextContent(text);
    }
}
