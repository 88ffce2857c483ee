/*
 * Stands for an element this processor cannot compile. Its only work is to report one error from
 * prepareAttributes, with a message chosen by the known flag. The enclosing code relies on that
 * report and skips such elements afterwards.
 */
package com.welromex.ee.schema.sdoc;

import net.sf.saxon.type.SchemaException;

/**
 * An element in the XSD namespace that this schema processor does not handle (for example xs:list, xs:union,
 * xs:key), or that is not an XSD element at all. Either is reported as an error, once for the outermost such
 * element.
 */
public class XSDUnsupported extends SchemaElement {

    private final boolean known;

    /**
     * Create the element
     *
     * @param known true for an XSD element that is not supported, false for a name that XSD does not define
     */
    public XSDUnsupported(boolean known) {
        this.known = known;
    }

    public void prepareAttributes() throws SchemaException {
        // Nested unsupported elements stay silent, so a tree of them yields a single error at its
        // outermost element.
        if (!(getParent() instanceof XSDUnsupported)) {
            error(known ? getDisplayName() + " is not supported by this schema processor"
                    : getDisplayName() + " is not an element of the XML Schema language");
        }
    }
}
