// Stand-in for the host engine's interface net.sf.saxon.expr.parser.Location.
package net.sf.saxon.expr.parser;

import javax.xml.transform.SourceLocator;

public interface Location extends SourceLocator {

    default String getSystemId() {
        return null;
    }

    default String getPublicId() {
        return null;
    }

    default int getLineNumber() {
        return -1;
    }

    default int getColumnNumber() {
        return -1;
    }
}
