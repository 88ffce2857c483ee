// Stand-in for the host engine's class net.sf.saxon.expr.ComponentBinding: a name bound to a target component.
package net.sf.saxon.expr;

import net.sf.saxon.trans.SymbolicName;

public class ComponentBinding {

    private final SymbolicName name;
    private final Component<?> target;

    public ComponentBinding(SymbolicName name, Component<?> target) {
        this.name = name;
        this.target = target;
    }

    public SymbolicName getSymbolicName() {
        return name;
    }

    public Component<?> getTarget() {
        return target;
    }
}
