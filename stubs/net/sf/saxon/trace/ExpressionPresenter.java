// Stand-in for the host engine's class net.sf.saxon.trace.ExpressionPresenter: the export of expression trees,
// which no job of the stand-in writes out.
package net.sf.saxon.trace;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NamePool;

public class ExpressionPresenter {

    private final NamePool namePool = new NamePool();

    public void startElement(String name, Expression expr) {
    }

    public void startElement(String name) {
    }

    public void emitAttribute(String name, String value) {
    }

    /** The role of the next child expression in its parent. */
    public void setChildRole(String role) {
    }

    public void endElement() {
    }

    public void startSubsidiaryElement(String name) {
    }

    public void endSubsidiaryElement() {
    }

    /** Names are written out through a pool; the presenter writes nothing, so it has a pool of its own. */
    public NamePool getNamePool() {
        return namePool;
    }
}
