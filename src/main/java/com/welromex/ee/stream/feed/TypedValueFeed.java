/*
 * Atomizes what it is sent and passes the result to the wrapped feed. For a selected streamed
 * element or document, startSelectedParentNode hands back a Sink that appends each character event
 * of the subtree to a buffer. endSelectedParentNode sends the buffer on as one string once the
 * outermost such node ends. Other nodes become their string value, and atomic items pass
 * unchanged.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * A feed that atomizes what it is sent: a streamed node becomes its string value, gathered from the
 * text in its subtree as it passes; other nodes become their string value; atomic values pass on.
 */
public class TypedValueFeed implements Feed {

    private final Feed result;
    private final StringBuilder text = new StringBuilder();
    /**
     * Count of selected parent nodes now open. The buffer is cleared only on the step from 0 to 1,
     * and a string is sent only on the step back to 0, so a node nested in another selected node
     * sends no string of its own.
     */
    private int depth = 0;

    public TypedValueFeed(Feed result) {
        this.result = result;
    }

    public Feed getResult() {
        return result;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return result.getPipelineConfiguration();
    }

    public SequenceReceiver getReceiver() {
        return result.getReceiver();
    }

    public void open(Terminator terminator) throws XPathException {
        result.open(terminator);
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
        if (depth++ == 0) {
            text.setLength(0);
        }
        return new Sink(getPipelineConfiguration()) {
            public void characters(CharSequence chars, Location location, int properties) {
                text.append(chars);
            }
        };
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (--depth == 0) {
            result.processItem(new StringValue(text.toString()));
        }
    }

    /**
     * Example: a comment node holding "x" goes on as the string "x"; the integer 5 goes on
     * unchanged.
     */
    public void processItem(Item item) throws XPathException {
        result.processItem(item instanceof NodeInfo ? new StringValue(item.getStringValue()) : item);
    }

    public void close() throws XPathException {
        result.close();
    }
}
