package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.WatchMaker;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * Streaming adjunct for the root expression.
 */
public class RootExpressionAdjunct extends StreamingAdjunct {

    public RootExpressionAdjunct() {
    }

    public Pattern toStreamingPattern(Configuration config) {
        // The streaming pattern matches document nodes only.
        return new NodeTestPattern(NodeKindTest.DOCUMENT);
    }

    /**
     * Compute the streamability of the expression according to the XSLT 3.0 rules
     *
     * @param allowExtensions set to true if saxon extensions to the streamability rules are allowed
     * @param contextInfo     information about the context item
     * @param reasons         if streamability analysis finds that streaming is not possible, the
     *                        reason may be added to this list to be displayed to the user
     * @return an object containing the results of streamability analysis
     */

    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        // Only when the context item is a document node is the root reached without moving. That
        // keeps the context posture with a motionless sweep. reasons may be null.
        if (contextInfo.getItemType().getUType().equals(UType.DOCUMENT)) {
            return new PostureAndSweep(contextInfo.getContextItemPosture(), Sweep.MOTIONLESS);
        } else {
            if (reasons != null) {
                reasons.add("Expression " + getExpression().toShortString() + " is free-ranging");
            }
            // Any other context type makes the expression roaming and free-ranging.
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }


    /**
     * Always throws SXST0060, because no watch is ever built for this expression.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        XPathException err = new XPathException("Streaming is not supported for expression " + getExpression().toShortString());
        err.setErrorCode("SXST0060");
        err.setLocation(getExpression().getLocation());
        throw err;
    }
}
