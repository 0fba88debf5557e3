/*
 * Stand-in for Electric XML (electric.xml), which no registry serves: written from this project's
 * callers, with only the members they call, handing the work on to the JDK's DOM parser and transformer.
 */
package electric.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * An XML document, read from or written to a file.
 */
public class Document {

    @Nonnull
    private final org.w3c.dom.Document dom;
    @Nonnull
    private String encoding = "UTF-8";

    /**
     * An empty document.
     */
    public Document() {
        this.dom = newDom();
    }

    /**
     * @param file the XML file to parse
     * @throws ParseException when the file can't be read or is no well-formed XML
     */
    public Document(@Nonnull File file) throws ParseException {
        try {
            this.dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new ParseException(e);
        }
    }

    /**
     * @param encoding the encoding with which {@link #write(File)} writes
     */
    public void setEncoding(@Nonnull String encoding) {
        this.encoding = encoding;
    }

    /**
     * Appends the element, the root of a new document.
     */
    public void appendChild(@Nonnull Element element) {
        dom.appendChild(dom.adoptNode(element.node));
    }

    /**
     * @return the root element if it has the name, otherwise null
     */
    @Nullable
    public Element getElement(@Nonnull String name) {
        return childElement(dom, name);
    }

    /**
     * Writes the document, indented, into the file.
     */
    public void write(@Nonnull File file) throws IOException {
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            try (OutputStream out = new FileOutputStream(file)) {
                transformer.transform(new DOMSource(dom), new StreamResult(out));
            }
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    @Nonnull
    static org.w3c.dom.Document newDom() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    static Element childElement(@Nonnull Node parent, @Nonnull String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element && name.equals(n.getNodeName())) {
                return new Element((org.w3c.dom.Element) n);
            }
        }
        return null;
    }
}
