// Stand-in for the host engine's class net.sf.saxon.expr.instruct.Instruction: an XSLT instruction, evaluated by
// pushing its result to the context's receiver.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public abstract class Instruction extends Expression {

    /** The values of the with-params, for the template called. */
    public static ParameterSet assembleParams(XPathContext context, WithParam[] actualParams) {
        // Both assemblers return an empty set, ignoring the params given, unlike Saxon, which
        // evaluates each with-param into the set.
        return new ParameterSet();
    }

    public static ParameterSet assembleTunnelParams(XPathContext context, WithParam[] tunnelParams) {
        return new ParameterSet();
    }

    /** Push the result to the context's receiver; the stand-in makes no tail calls, so it returns null. */
    public abstract TailCall processLeavingTail(XPathContext context) throws XPathException;

    public void process(XPathContext context) throws XPathException {
        processLeavingTail(context);
    }

    /** The items that the instruction pushes, gathered. */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        XPathContext c = context.newMinorContext();
        SequenceOutputter out = new SequenceOutputter(context.getController().makePipelineConfiguration());
        c.setReceiver(out);
        process(c);
        return out.getSequence().iterate();
    }

    public boolean createsNewNodes() {
        return false;
    }
}
