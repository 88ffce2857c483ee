/*
 * Root node of a streamed document, built at startDocument by the WatchManager with that manager's
 * accumulator map. Any fleeting node can reach the map through getRoot.
 */
package com.welromex.ee.stream.om;

import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.xslt3.instruct.Accumulator;

import java.util.Map;

import net.sf.saxon.type.Type;

/**
 * The document node of a streamed document. It carries the accumulator watches that run over the
 * document, so that accumulator-before() and accumulator-after() can read their values at any of
 * its nodes.
 */
public class FleetingDocumentNode extends FleetingParentNode {

    private final Map<Accumulator, AccumulatorWatch> accumulatorWatchMap;

    public FleetingDocumentNode(Map<Accumulator, AccumulatorWatch> accumulatorWatchMap) {
        // A document node has no name and no parent, so the getRoot walk of every node beneath it
        // stops here.
        super(Type.DOCUMENT, null, null);
        this.accumulatorWatchMap = accumulatorWatchMap;
    }

    public Map<Accumulator, AccumulatorWatch> getAccumulatorWatchMap() {
        return accumulatorWatchMap;
    }
}
