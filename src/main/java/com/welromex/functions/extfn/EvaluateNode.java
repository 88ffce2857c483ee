/*
 * Treats a node's string value as XPath text, compiles it, and evaluates it with that same node as
 * the context item.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * evaluate-node($node): the XPath expression that is the node's string value, evaluated with the node as context
 * item; () for ()
 */
public class EvaluateNode extends VendorFunction {

    public EvaluateNode() {
        super("evaluate-node", 1, SequenceType.ANY_SEQUENCE, SequenceType.OPTIONAL_NODE);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item node = arguments[0].iterate().next();
        // The expression is compiled anew on each call. For <a id="7">@id</a>, the expression @id
        // runs against the a element and returns its id attribute. Null stands for the empty
        // result.
        return node == null ? null : Evaluate.run(context.getConfiguration(),
                Evaluate.compile(context.getConfiguration(), node.getStringValue()), node);
    }
}
