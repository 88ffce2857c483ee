// Stand-in for the host engine's class net.sf.saxon.expr.instruct.GlobalVariable: a global variable, which may be
// flagged to have its value held with indexes.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Binding;

public class GlobalVariable implements Binding {

    private boolean indexed;

    public boolean isIndexedVariable() {
        return indexed;
    }

    public void setIndexedVariable() {
        indexed = true;
    }
}
