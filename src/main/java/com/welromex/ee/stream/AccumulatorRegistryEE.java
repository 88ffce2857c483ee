package com.welromex.ee.stream;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.functions.xslt3.AccumulatorFn;
import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorRegistryPE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * Extends the PE registry so accumulator values can be read for nodes of a streamed document.
 * These values come from the AccumulatorWatch objects registered for that document.
 */
public class AccumulatorRegistryEE extends AccumulatorRegistryPE {

    /**
     * Register the subset of accumulators that are used in a streamed document
     * @param watchManager   the watchManager associated with a streamed document
     * @param acclist   the list of accumulators that are watching
     * @return a Map giving the AccumulatorWatch registered for each Accumulator
     */
    public static Map<Accumulator, AccumulatorWatch> registerSelectedAccumulators
            (WatchManager watchManager, List<Accumulator> acclist) throws XPathException {
        // Each accumulator gets its own watch. If acclist holds an accumulator twice, two watches
        // are added to the manager, but the map keeps only the later one.
        Map<Accumulator, AccumulatorWatch> accumulatorWatchMap = new HashMap<Accumulator, AccumulatorWatch>();
        for (Accumulator accumulator : acclist) {
            AccumulatorWatch watch = new AccumulatorWatch(accumulator);
            watch.setWatchManager(watchManager);
            watchManager.addWatch(watch);
            accumulatorWatchMap.put(accumulator, watch);
        }
        return accumulatorWatchMap;
    }

    /**
     * Get the value of an accumulator for a streaming node
     * @param node the node being streamed
     * @param accumulator the accumulator being used
     * @param phase pre-descent or post-descent
     * @return the value of the accumulator (or null if not a streaming node)
     * @throws net.sf.saxon.trans.XPathException if the accumulator is not available
     */
    @Override
    public Sequence getStreamingAccumulatorValue(NodeInfo node, Accumulator accumulator, AccumulatorFn.Phase phase) throws XPathException {
        if (node instanceof FleetingNode) {
            if (!accumulator.isDeclaredStreamable()) {
                throw new XPathException("Cannot get accumulator value for a streamed node unless the accumulator is " +
                        "declared streamable", "XTDE3362");
            }
            FleetingDocumentNode fleetingRoot = (FleetingDocumentNode)node.getRoot();
            Map<Accumulator, AccumulatorWatch> awMap = fleetingRoot.getAccumulatorWatchMap();
            // A document with no map is treated like one where this accumulator was not selected.
            // Both cases raise XTDE3362.
            AccumulatorWatch watch = awMap == null ? null : awMap.get(accumulator);
            if (watch == null) {
                throw new XPathException(
                        "The accumulator " + accumulator.getAccumulatorName().getDisplayName() +
                                " is not in use for the current streamed document (check @use-accumulators)",
                        "XTDE3362");
            }
            // The post-descent value can only be read once the watch has passed post-descent. The
            // pre-descent value needs no such check.
            if (phase == AccumulatorFn.Phase.AFTER && !watch.isDonePostDescent()) {
                throw new XPathException(
                        "Cannot call accumulator-after except during the post-descent phase of a streaming template",
                        "XTDE3420");
            }
            return phase == AccumulatorFn.Phase.BEFORE ? watch.getPreDescentValue() : watch.getPostDescentValue();
        } else {
            // Null tells the caller that the node is not streamed.
            return null;
        }
    }

}
