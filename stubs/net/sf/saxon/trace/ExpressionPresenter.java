// Stand-in for the host engine's class net.sf.saxon.trace.ExpressionPresenter: the export of expression trees,
// which no job of the stand-in writes out.
package net.sf.saxon.trace;

import net.sf.saxon.expr.Expression;

public class ExpressionPresenter {

    public void startElement(String name, Expression expr) {
    }

    public void startElement(String name) {
    }

    public void emitAttribute(String name, String value) {
    }

    public void endElement() {
    }
}
