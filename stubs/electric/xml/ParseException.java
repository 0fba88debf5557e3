/*
 * Stand-in for Electric XML (electric.xml), which no registry serves: written from this project's
 * callers, with only the members they call, handing the work on to the JDK's DOM parser and transformer.
 */
package electric.xml;

/**
 * A document that can't be read or parsed.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
