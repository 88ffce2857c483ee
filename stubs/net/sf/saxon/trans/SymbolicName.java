// Stand-in for the host engine's class net.sf.saxon.trans.SymbolicName: a component kind, a name and an arity.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

public class SymbolicName {

    private final int kind;
    private final StructuredQName name;
    private final int arity;

    public SymbolicName(int kind, StructuredQName name, int arity) {
        this.kind = kind;
        this.name = name;
        this.arity = arity;
    }

    public StructuredQName getComponentName() {
        return name;
    }

    public int getArity() {
        return arity;
    }

    public boolean equals(Object other) {
        return other instanceof SymbolicName && ((SymbolicName) other).kind == kind
                && ((SymbolicName) other).name.equals(name) && ((SymbolicName) other).arity == arity;
    }

    public int hashCode() {
        return name.hashCode() ^ kind ^ arity;
    }
}
