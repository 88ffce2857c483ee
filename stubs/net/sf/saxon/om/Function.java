// Stand-in for the host engine's interface net.sf.saxon.om.Function: a function item.
package net.sf.saxon.om;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;

public interface Function extends Item {

    int getArity();

    FunctionItemType getFunctionItemType();

    StructuredQName getFunctionName();

    Sequence call(XPathContext context, Sequence[] args) throws XPathException;
}
