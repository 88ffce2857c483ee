// Stand-in for the host engine's interface net.sf.saxon.expr.parser.Location.
package net.sf.saxon.expr.parser;

import javax.xml.transform.SourceLocator;

public interface Location extends SourceLocator {

    /** A location that stays as it is: the stand-in's locations do not change, so it is this one. */
    default Location saveLocation() {
        return this;
    }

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
