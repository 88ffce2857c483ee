/*
 * Streamed form of xsl:apply-imports, reusing ApplyTemplatesAction and changing only how the
 * template rule for a node is chosen.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;

/**
 * The feed of xsl:apply-imports over a stream: the node is processed as by xsl:apply-templates, by the best rule
 * among those of the modules that the current template rule's module imports.
 */
public class ApplyImportsAction extends ApplyTemplatesAction {

    public ApplyImportsAction(Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
    }

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        Rule current = getContext().getCurrentTemplateRule();
        // Only rules from the current rule's minimum import precedence up to one below its own
        // precedence are searched. Example: a current rule at precedence 5 with minimum 2
        // considers rules of precedence 2 to 4.
        return getMode().getCode().getRule(node, current.getMinImportPrecedence(), current.getPrecedence() - 1, getContext());
    }
}
