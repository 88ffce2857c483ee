// Stand-in for the host engine's class net.sf.saxon.type.SchemaException.
package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerConfigurationException;

public class SchemaException extends TransformerConfigurationException {

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, SourceLocator locator) {
        super(message, locator);
    }

    public SchemaException(Throwable cause) {
        super(cause);
    }
}
