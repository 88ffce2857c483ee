/*
 * Streamed form of xsl:next-match, reusing ApplyTemplatesAction and changing only how the template
 * rule for a node is chosen.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;

/**
 * The feed of xsl:next-match over a stream: the node is processed as by xsl:apply-templates, by the rule of the
 * mode ranked below the template rule that is current where the instruction is.
 */
public class NextMatchAction extends ApplyTemplatesAction {

    public NextMatchAction(Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
    }

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        // The mode is asked for the rule that follows the current template rule in its ranking for
        // this node; the current rule comes from the context the action was built with.
        return getMode().getCode().getNextMatchRule(node, getContext().getCurrentTemplateRule(), getContext());
    }
}
