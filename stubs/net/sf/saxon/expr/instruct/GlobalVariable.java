// Stand-in for the host engine's class net.sf.saxon.expr.instruct.GlobalVariable: a global variable, its value the
// select expression's, which may be flagged to have its value held with indexes.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;

public class GlobalVariable extends ComponentCode implements Binding {

    private final StructuredQName name;
    private final Expression select;
    private boolean indexed;

    public GlobalVariable(StructuredQName name, Expression select) {
        this.name = name;
        this.select = select;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public Expression getSelectExpression() {
        return select;
    }

    public boolean isIndexedVariable() {
        return indexed;
    }

    public void setIndexedVariable() {
        indexed = true;
    }

    public void export(ExpressionPresenter out) {
        out.startElement("globalVariable");
        out.emitAttribute("name", name);
        select.export(out);
        out.endElement();
    }
}
