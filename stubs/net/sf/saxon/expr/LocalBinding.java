// Stand-in for the host engine's interface net.sf.saxon.expr.LocalBinding: a variable declared in an expression.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public interface LocalBinding extends Binding {

    StructuredQName getVariableQName();

    /** The slot of the variable in its stack frame, or -1 where it has none. */
    default int getLocalSlotNumber() {
        return -1;
    }

    Sequence evaluateVariable(XPathContext context) throws XPathException;
}
