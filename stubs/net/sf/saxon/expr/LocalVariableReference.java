// Stand-in for the host engine's class net.sf.saxon.expr.LocalVariableReference.
package net.sf.saxon.expr;

import net.sf.saxon.trace.ExpressionPresenter;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class LocalVariableReference extends VariableReference {

    private final LocalBinding binding;

    public LocalVariableReference(LocalBinding binding) {
        this.binding = binding;
    }

    public LocalBinding getBinding() {
        return binding;
    }

    /**
     * The slot is ignored here, as the value is read through the binding; Saxon keeps it to read
     * the variable from the stack frame.
     */
    public void setSlotNumber(int slotNumber) {
    }

    public Sequence evaluateVariable(XPathContext context) throws XPathException {
        return binding.evaluateVariable(context);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return binding.evaluateVariable(context).iterate();
    }

    public void export(ExpressionPresenter out) {
        out.startElement("varRef", this);
        out.emitAttribute("name", binding.getVariableQName());
        out.endElement();
    }

    public Expression copy() {
        return new LocalVariableReference(binding);
    }
}
