// Stand-in for the host engine's class net.sf.saxon.expr.parser.ExpressionTool.
package net.sf.saxon.expr.parser;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class ExpressionTool {

    /** The effective boolean value: false for (), true for a node first, else that of a single atomic value. */
    public static boolean effectiveBooleanValue(SequenceIterator iterator) throws XPathException {
        Item first = iterator.next();
        if (first == null) {
            return false;
        } else if (first instanceof NodeInfo) {
            return true;
        } else if (iterator.next() != null) {
            throw new XPathException("Effective boolean value is not defined for a sequence of two or more atomic values");
        } else if (first instanceof DecimalValue) {
            return ((DecimalValue) first).getDecimalValue().signum() != 0;
        }
        return !first.getStringValue().isEmpty();
    }
}
