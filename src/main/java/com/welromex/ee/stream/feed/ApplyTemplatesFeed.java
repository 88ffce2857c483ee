/*
 * Applies template rules to each streamed item as it arrives and writes what the templates produce
 * through a streaming sequence writer into the result feed. The constructor builds one minor
 * context whose current iterator is a manual iterator that is shared across all items. processItem
 * moves that iterator onto the item and raises its position, builds a fresh major context carrying
 * the target mode and a new writer, and looks up a rule in the expression's mode. It then either
 * runs the mode's built-in rule set or opens the template's stack frame and applies the template.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.StreamingSequenceWriter;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

public class ApplyTemplatesFeed extends ItemFeed {

    XPathContext localContext;
    ManualIterator manual;
    Mode mode;

    public ApplyTemplatesFeed(ApplyTemplates expr, Feed result, XPathContext context) {
        super(expr, result, context);
        localContext = context.newMinorContext();
        manual = new ManualIterator();
        localContext.setCurrentIterator(manual);
        mode = expr.getMode();
    }

    public void processItem(Item item) throws XPathException {
        manual.setContextItem(item);
        // The position is raised before the rule runs, so position() inside the template gives
        // this item's place among all items fed so far.
        manual.incrementPosition();
        ParameterSet params = new ParameterSet();
        ParameterSet tunnels = new ParameterSet();
        XPathContextMajor itemContext = localContext.newContext();
        itemContext.setCurrentIterator(manual);
        itemContext.setCurrentMode(((ApplyTemplates) getExpression()).getTargetMode(localContext));
        SequenceWriter writer = new StreamingSequenceWriter(getPipelineConfiguration(), getResult());
        itemContext.setReceiver(writer);
        Rule rule = mode.getRule(item, itemContext);
        // With no matching rule, the built-in rules run with the same empty parameter and tunnel
        // sets that a user template would get.
        if (rule == null) {
            mode.getBuiltInRuleSet().process(item, params, tunnels, itemContext, ExplicitLocation.UNKNOWN_LOCATION);
        } else {
            TemplateRule template = (TemplateRule) rule.getAction();
            itemContext.openStackFrame(template.getStackFrameMap());
            itemContext.setLocalParameters(params);
            itemContext.setTunnelParameters(tunnels);
            itemContext.setCurrentTemplateRule(rule);
            template.apply(itemContext);
        }
    }

}
