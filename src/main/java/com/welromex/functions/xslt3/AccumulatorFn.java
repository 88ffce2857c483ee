/*
 * Implements accumulator-before() and accumulator-after(), which differ only in the phase each
 * subclass returns. A call first checks the context node, then resolves the accumulator name
 * against the package's registry. The value comes from the registry's streaming lookup when that
 * has one for the node. Otherwise it comes from the controller's accumulator manager for the
 * node's tree.
 */
package com.welromex.functions.xslt3;

import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorRegistryPE;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The functions accumulator-before() and accumulator-after(): the value of the named accumulator at the context
 * node, before or after its descendants are visited
 */
public abstract class AccumulatorFn extends SystemFunction {

    public enum Phase {BEFORE, AFTER}

    public abstract Phase getPhase();

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item item = context.getContextItem();
        // A context item that is absent, is not a node, or is an attribute or namespace node fails
        // with XTTE3360.
        if (!(item instanceof NodeInfo) || ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE
                || ((NodeInfo) item).getNodeKind() == Type.NAMESPACE) {
            throw new XPathException("The context item for " + getDescription()
                    + "() must be a node other than an attribute or namespace", "XTTE3360");
        }
        NodeInfo node = (NodeInfo) item;
        String name = arguments[0].head().getStringValue();
        AccumulatorRegistryPE registry = getRetainedStaticContext().getPackageData().getAccumulatorRegistry();
        Accumulator accumulator;
        try {
            // The name is parsed as a lexical QName, with prefixes resolved through the function's
            // retained static context. A parse failure is reported as XTDE3340.
            accumulator = registry.getAccumulator(StructuredQName.fromLexicalQName(name, false, true, getRetainedStaticContext()));
        } catch (XPathException e) {
            throw new XPathException("Invalid accumulator name " + name + ": " + e.getMessage(), "XTDE3340");
        }
        // A well-formed name that matches no declared accumulator also gives XTDE3340.
        if (accumulator == null) {
            throw new XPathException("No accumulator named " + name + " is declared", "XTDE3340");
        }
        Sequence value = registry.getStreamingAccumulatorValue(node, accumulator, getPhase());
        // A null from the streaming lookup means there is no streamed value, so the value is
        // computed from the node's tree. The AFTER phase passes true to getValue and BEFORE passes
        // false.
        if (value == null) {
            value = context.getController().getAccumulatorManager()
                    .getAccumulatorData(node.getTreeInfo(), accumulator, context)
                    .getValue(node, getPhase() == Phase.AFTER);
        }
        return value;
    }

    /** accumulator-before(): the value after the pre-descent rule of the context node */
    public static class AccumulatorBefore extends AccumulatorFn {
        public Phase getPhase() {
            return Phase.BEFORE;
        }
    }

    /** accumulator-after(): the value after the post-descent rule of the context node */
    public static class AccumulatorAfter extends AccumulatorFn {
        public Phase getPhase() {
            return Phase.AFTER;
        }
    }
}
