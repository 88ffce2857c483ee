// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ComponentCode: the code of a package's component
// (a global variable, an accumulator, ...), which exports itself.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.trace.ExpressionPresenter;

public abstract class ComponentCode {

    public abstract void export(ExpressionPresenter out);
}
