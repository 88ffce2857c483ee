// Stand-in for the host engine's class net.sf.saxon.s9api.XdmDestination: builds a tree from the events it receives.
package net.sf.saxon.s9api;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.tree.tiny.TinyBuilder;

public class XdmDestination implements Destination {

    private Builder builder;

    /** Each call starts a new tree; getXdmNode returns the last one. */
    public Receiver getReceiver(Configuration config) {
        // Always a tiny tree here; Saxon's XdmDestination builds with a tree model that can be
        // set.
        builder = new TinyBuilder(config.makePipelineConfiguration());
        return builder;
    }

    public void close() {
    }

    /** The document built, or null if nothing has been received. */
    public XdmNode getXdmNode() {
        return builder == null || builder.getCurrentRoot() == null ? null : new XdmNode(builder.getCurrentRoot());
    }
}
