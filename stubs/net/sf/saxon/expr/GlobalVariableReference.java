// Stand-in for the host engine's class net.sf.saxon.expr.GlobalVariableReference: a reference to a global variable,
// found through a binding slot of the current component.
package net.sf.saxon.expr;

import net.sf.saxon.trans.SymbolicName;

public class GlobalVariableReference extends Expression {

    private final SymbolicName name;
    private int bindingSlot = -1;

    public GlobalVariableReference(SymbolicName name) {
        this.name = name;
    }

    public SymbolicName getSymbolicName() {
        return name;
    }

    public void setBindingSlot(int slot) {
        bindingSlot = slot;
    }

    public Expression copy() {
        GlobalVariableReference ref = new GlobalVariableReference(name);
        ref.bindingSlot = bindingSlot;
        return ref;
    }
}
