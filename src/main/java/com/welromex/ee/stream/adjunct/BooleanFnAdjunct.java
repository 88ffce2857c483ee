/*
 * Computes the effective boolean value of a consuming expression in streaming. The feed collects
 * the streamed items and, when it closes, hands on BooleanValue.get of their effective boolean
 * value as a single item to the result.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Streaming of the effective boolean value of a consuming expression (boolean(), and the conditions of xsl:choose).
 */
public class BooleanFnAdjunct extends InspectionAdjunct implements FeedMaker {

    /** The feed of the consuming argument: its effective boolean value. */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
        return new BooleanFnFeed(getExpression(), out, context);
    }

    /**
     * Takes the items of the consuming operand and, when they end, hands on their effective boolean value as one
     * item: true from the first streamed node, whose content is not read.
     */
    public static class BooleanFnFeed extends ItemFeed {

        /**
         * Holds every item received until close; the value is computed only then, from the whole
         * list.
         */
        private final List<Item> items = new ArrayList<Item>();

        public BooleanFnFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        public void processItem(Item item) {
            items.add(item);
        }

        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                // Example: no items gives false, and one node gives true. Two atomic values make
                // effectiveBooleanValue throw an XPathException, as XPath's rules require. Nothing
                // is sent after a failure.
                getResult().processItem(BooleanValue.get(ExpressionTool.effectiveBooleanValue(new SequenceExtent(items).iterate())));
            }
            super.close();
        }
    }
}
