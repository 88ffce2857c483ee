// Stand-in for the host engine's class net.sf.saxon.event.Stripper: drops whitespace-only text where the rule says so.
package net.sf.saxon.event;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class Stripper extends ProxyReceiver {

    private final SpaceStrippingRule rule;
    private final Deque<Boolean> preserving = new ArrayDeque<Boolean>();

    public Stripper(SpaceStrippingRule rule, Receiver next) {
        super(next);
        this.rule = rule;
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // Only the rule decides; an xml:space attribute is never looked at, unlike Saxon's
        // Stripper, which honours xml:space="preserve".
        preserving.push(rule.isSpacePreserving(elemName));
        super.startElement(elemName, typeCode, location, properties);
    }

    public void endElement() throws XPathException {
        preserving.pop();
        super.endElement();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (!chars.toString().trim().isEmpty() || (!preserving.isEmpty() && preserving.peek())) {
            super.characters(chars, location, properties);
        }
    }
}
