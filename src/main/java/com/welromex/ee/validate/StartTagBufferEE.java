/*
 * Extends Saxon's start tag buffer, which holds the current element's name, location and
 * attributes until its content starts. It adds access to the location and a way to build a
 * childless element node from the buffered tag. Validators reach it through
 * ValidatingFilter.getStartTagBuffer.
 */
package com.welromex.ee.validate;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * The start tag buffer at the head of the validation pipeline: the validators read the attributes of the
 * element being started (xsi:type, xsi:nil) from it, and it resolves namespace prefixes in values.
 */
public class StartTagBufferEE extends net.sf.saxon.event.StartTagBuffer {

    public StartTagBufferEE(Receiver next) {
        super(next);
    }

    /**
     * Get the location of the buffered start tag
     *
     * @return the location
     */
    public Location getElementLocation() {
        return elementLocation;
    }

    /**
     * Make an element node with the name and attributes of the buffered start tag and no content, for
     * expressions (such as type alternatives) that test the element before its content is read
     *
     * @return the element node
     */
    public NodeInfo createSkeletonElementNode() {
        // Every attribute is annotated as untypedAtomic, whatever its declared type, and no
        // children are added.
        ElementImpl element = new ElementImpl();
        element.initialise(elementName, elementLocation);
        AttributeCollection atts = getAllAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            element.addAttribute(atts.getNodeName(i), BuiltInAtomicType.UNTYPED_ATOMIC, atts.getValue(i), 0);
        }
        return element;
    }
}
