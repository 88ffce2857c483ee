/*
 * Compiles XPath text with the host's expression parser and evaluates compiled expressions against
 * one context item in a new dynamic context. evaluate() compiles and runs in a single call.
 * compile and run are also the shared path for evaluate-node(), expression(), eval() and query().
 * runStored unwraps an expression held in an ObjectValue. run sets a static context on the
 * expression and type-checks it, which can change the tree, so runStored passes it a copy and the
 * stored expression stays as compiled.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * evaluate($xpath): the XPath expression in the string, compiled now and evaluated with the caller's context item
 */
public class Evaluate extends VendorFunction {

    public Evaluate() {
        super("evaluate", 1, SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_STRING);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Configuration config = context.getConfiguration();
        // The string is compiled again on every call, with nothing cached, and then evaluated with
        // the caller's context item.
        return run(config, compile(config, arguments[0].iterate().next().getStringValue()), context.getContextItem());
    }

    /** An XPath expression compiled by the host's parser. */
    static Expression compile(Configuration config, String xpath) throws XPathException {
        // Parses the whole string, from offset 0 to the end-of-input token, and resolves names in
        // a new QueryModule for this configuration. A syntax error is thrown here as an
        // XPathException.
        return config.newExpressionParser("XP", false, 31).parse(xpath, 0, Tokenizer.EOF, new QueryModule(config));
    }

    /** Run the expression that the first argument holds, with the second (or the caller's context item) as context item. */
    static Sequence runStored(Configuration config, XPathContext context, Sequence[] arguments, String what) throws XPathException {
        // Only the first item of the argument is looked at.
        Item stored = arguments[0].iterate().next();
        // Both tests are needed: the item must be an ObjectValue, and what it wraps must be an
        // Expression. Anything else, such as a plain string, is a type error whose message names
        // what was expected.
        if (!(stored instanceof ObjectValue && ((ObjectValue<?>) stored).getObject() instanceof Expression)) {
            throw new XPathException("The first argument is not " + what, "XPTY0004");
        }
        // The copy lets run() set the context and type-check a separate tree, so the stored
        // expression can be run again. With no second argument, the caller's context item is used.
        return run(config, ((Expression) ((ObjectValue<?>) stored).getObject()).copy(),
                arguments.length > 1 ? arguments[1].iterate().next() : context.getContextItem());
    }

    /** The value of a compiled expression (XPath or XQuery) with the item as context item. */
    static Sequence run(Configuration config, Expression exp, Item contextItem) throws XPathException {
        // Every expression gets an XQuery static context here, whether it was parsed as XPath or
        // as XQuery.
        exp.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XQUERY));
        // typeCheck may return a different expression, so its result replaces exp before
        // evaluation.
        exp = exp.typeCheck(new ExpressionVisitor(), ContextItemStaticInfo.DEFAULT);
        // A new Controller supplies a dynamic context of its own. Of the caller's state, only the
        // chosen context item is passed in.
        XPathContextMajor context = new Controller(config).newXPathContext();
        context.setContextItem(contextItem);
        // The iterator is read out into a SequenceExtent, so the whole result exists before the
        // method returns.
        return new SequenceExtent(exp.iterate(context));
    }
}
