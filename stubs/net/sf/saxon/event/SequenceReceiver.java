// Stand-in for the host engine's class net.sf.saxon.event.SequenceReceiver: a receiver that also takes whole items.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public abstract class SequenceReceiver implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;
    private String systemId;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
    }

    /** The base URI of what is written, or null. */
    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public abstract void append(Item item, Location locationId, int copyNamespaces) throws XPathException;

    public void append(Item item) throws XPathException {
        append(item, ExplicitLocation.UNKNOWN_LOCATION, 2);
    }
}
