// Stand-in for the host engine's class net.sf.saxon.expr.instruct.GlobalContextRequirement: what a package requires
// of the global context item (xsl:global-context-item).
package net.sf.saxon.expr.instruct;

import net.sf.saxon.trace.ExpressionPresenter;

public class GlobalContextRequirement {

    public void export(ExpressionPresenter out) {
        // Writes an empty element with no attributes, unlike Saxon, which exports the required
        // item type and use.
        out.startElement("glob");
        out.endElement();
    }
}
