// Stand-in for the host engine's class net.sf.saxon.trans.DecimalSymbols: the symbols of an xsl:decimal-format; the
// stand-in keeps the defaults.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;

public class DecimalSymbols {

    /** Write the format, named, or the default format where the name is null. */
    public void export(StructuredQName name, ExpressionPresenter out) {
        // Saxon also writes each symbol of the format; this stub writes only the name.
        out.startElement("decimalFormat");
        if (name != null) {
            out.emitAttribute("name", name);
        }
        out.endElement();
    }
}
