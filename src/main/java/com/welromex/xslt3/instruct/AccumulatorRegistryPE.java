/*
 * Maps accumulator names to the accumulators a package declares, and offers a hook for values on
 * streamed nodes that in this class never finds one.
 */
package com.welromex.xslt3.instruct;

import com.welromex.functions.xslt3.AccumulatorFn;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * The accumulators that a package declares, by name. The values on ordinary trees come from the accumulator
 * manager; a registry that streams (AccumulatorRegistryEE) gives the values on streamed nodes.
 */
public class AccumulatorRegistryPE {

    private final Map<StructuredQName, Accumulator> accumulators = new HashMap<StructuredQName, Accumulator>();

    public void addAccumulator(Accumulator accumulator) {
        // A second accumulator with the same name replaces the first.
        accumulators.put(accumulator.getAccumulatorName(), accumulator);
    }

    /** The accumulators that the package declares. */
    public Collection<Accumulator> getAllAccumulators() {
        // This is a live view of the map's values, so later additions show through.
        return accumulators.values();
    }

    /** The accumulator of this name, or null if the package declares none. */
    public Accumulator getAccumulator(StructuredQName name) {
        return accumulators.get(name);
    }

    /**
     * Get the value of an accumulator for a streamed node
     *
     * @return the value, or null if the node is not streamed (no node is, here)
     * @throws XPathException if the accumulator is not available on the streamed node
     */
    public Sequence getStreamingAccumulatorValue(NodeInfo node, Accumulator accumulator, AccumulatorFn.Phase phase)
            throws XPathException {
        // Always returns null, whatever the node, accumulator or phase.
        return null;
    }
}
