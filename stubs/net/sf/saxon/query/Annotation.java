// Stand-in for the host engine's class net.sf.saxon.query.Annotation.
package net.sf.saxon.query;

import net.sf.saxon.om.StructuredQName;

public class Annotation {

    public static final StructuredQName UPDATING =
            new StructuredQName("", "http://www.w3.org/2012/xquery", "updating");

    /**
     * The name is dropped here; Saxon's Annotation keeps it and returns it from
     * getAnnotationQName.
     */
    public Annotation(StructuredQName name) {
    }
}
