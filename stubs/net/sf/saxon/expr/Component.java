// Stand-in for the host engine's class net.sf.saxon.expr.Component: a component of a package (its code, here a mode)
// with the bindings through which its code reaches other components.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

public class Component<C> {

    private final C code;
    private List<ComponentBinding> bindings = new ArrayList<ComponentBinding>();

    public Component(C code, Object visibility, Object containingPackage, Object declaringPackage) {
        this.code = code;
    }

    public C getCode() {
        return code;
    }

    public List<ComponentBinding> getComponentBindings() {
        return bindings;
    }

    public void setComponentBindings(List<ComponentBinding> bindings) {
        this.bindings = bindings;
    }
}
