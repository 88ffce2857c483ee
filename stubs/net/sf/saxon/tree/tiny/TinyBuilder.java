// Stand-in for the host engine's class net.sf.saxon.tree.tiny.TinyBuilder: builds the one small in-memory tree.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.tree.linked.NodeImpl;

public class TinyBuilder extends Builder {

    public TinyBuilder(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void setStatistics(Statistics stats) {
    }

    protected NodeImpl makeDocument() {
        return new TinyDocumentImpl();
    }
}
