// Stand-in for the host engine's class net.sf.saxon.expr.Component: a component of a package (its code, here a mode)
// with the bindings through which its code reaches other components.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.instruct.ComponentCode;
import net.sf.saxon.trace.ExpressionPresenter;

public class Component<C> {

    private final C code;
    private List<ComponentBinding> bindings = new ArrayList<ComponentBinding>();

    public Component(C code, Object visibility, Object containingPackage, Object declaringPackage) {
        // The visibility and both packages are dropped, while Saxon's Component keeps them.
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

    /** Write the component with the id that the map gives it (a new id the first time), and its code. */
    public void export(ExpressionPresenter out, Map<Component, Integer> componentIdMap) {
        out.startElement("co");
        out.emitAttribute("id", componentIdMap.computeIfAbsent(this, c -> componentIdMap.size()) + "");
        ((ComponentCode) code).export(out);
        out.endElement();
    }
}
