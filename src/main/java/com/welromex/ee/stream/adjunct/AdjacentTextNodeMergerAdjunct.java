/*
 * Streams the output of an adjacent-text-node merger in two ways. When the merger consumes the
 * stream, getWatchMaker turns its base expression into a streaming pattern and returns a maker
 * whose Trigger sends matched nodes through a SimpleContentFeed. makeItemFeed instead supplies a
 * feed that joins each run of non-empty text nodes into a single text node. A run is written out
 * when a non-text item, a selected parent node boundary, or close arrives.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SimpleContentFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * Performs streaming of content supplied by an AdjacentTextNodeMerger.
 */

public class AdjacentTextNodeMergerAdjunct extends TransmissionAdjunct implements FeedMaker {

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        final AdjacentTextNodeMerger merger = (AdjacentTextNodeMerger)getExpression();
        // Only a consuming merger gets a watch here; any other sweep falls through to return null.
        if (merger.getSweep() == Sweep.CONSUMING) {
            Expression select = merger.getBaseExpression();
            final Pattern selection =
                    StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
            // A null pattern means the base expression could not be turned into a streaming
            // pattern, and then no WatchMaker is produced.
            if (selection != null) {
                return new WatchMaker() {
                    public Trigger makeWatch(WatchManager watchManager,
                                             Feed out,
                                             XPathContext context) {
                        SimpleContentFeed action = new SimpleContentFeed(out);
                        Trigger watch = new Trigger(selection, action);
                        watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                        return watch;
                    }
                };
            }
        }
        return null;
    }

    /**
     * Make a Feed that handles selected items in a streaming context, merging adjacent
     * text nodes and writing the result to the output Feed.
     *
     * @param watchManager determines the context of the transformation being performed
     * @param out          the Feed to which the result of the transformation is sent
     * @param context      XPath evaluation context
     * @return a newly constructed Feed
     */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new AdjacentTextNodeMergerFeed(getExpression(), out, context);
    }

    private static class AdjacentTextNodeMergerFeed extends ItemFeed {

        /**
         * Holds the text of the current run; it is cleared only after the run has been written out
         * as a text node.
         */
        private FastStringBuffer buffer = new FastStringBuffer(100);
        /**
         * True only when at least one non-empty text node has been appended since the last flush,
         * so a run made only of empty text nodes emits nothing.
         */
        boolean prevText = false;

        public AdjacentTextNodeMergerFeed(Expression exp,
                                          Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Pending text is flushed before the parent node is forwarded, so it comes before that
            // node in the output and is not joined with text inside it.
            flush();
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            flush();
            getResult().endSelectedParentNode(locationId);
        }

        @Override
        public void processItem(Item item) throws XPathException {
            // Example: text "a", text "", text "b", then element e. The buffer becomes "ab" and
            // the empty node is skipped; when e arrives, one text node "ab" is sent, then e.
            if (AdjacentTextNodeMerger.isTextNode(item)) {
                CharSequence s = item.getStringValueCS();
                if (s.length() > 0) {
                    buffer.append(s);
                    prevText = true;
                }
            } else {
                flush();
                getResult().processItem(item);
            }
        }

        /**
         * Wraps the buffered string in a parentless Orphan text node and passes it on; prevText is
         * reset even when nothing was emitted.
         */
        private void flush() throws XPathException {
            if (prevText) {
                Orphan o = new Orphan(getPipelineConfiguration().getConfiguration());
                o.setNodeKind(Type.TEXT);
                o.setStringValue(buffer.toString());
                getResult().processItem(o);
                buffer.setLength(0);
            }
            prevText = false;
        }

        @Override
        public void close() throws XPathException {
            // Flushing before closing the result keeps a trailing run of text from being lost.
            flush();
            getResult().close();
        }
    }

}
