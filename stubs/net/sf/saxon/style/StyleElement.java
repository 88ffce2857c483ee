// Stand-in for the host engine's class net.sf.saxon.style.StyleElement: an element of a stylesheet, which checks
// its attributes and its place, and compiles into an instruction; errors found are static errors.
package net.sf.saxon.style;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.type.Type;

public abstract class StyleElement extends ElementImpl {

    /** Read the attributes, reporting one that is missing or wrong. */
    public abstract void prepareAttributes() throws XPathException;

    /** Check the element's place in the stylesheet; the stand-in's elements have no rules of their own. */
    public void validate() throws XPathException {
    }

    /** The instruction that the element compiles into, or null if it is a declaration. */
    public Expression compile(Compilation compilation) throws XPathException {
        return null;
    }

    protected void compileError(String message, String errorCode) throws XPathException {
        XPathException err = new XPathException(message, errorCode);
        err.setIsStaticError(true);
        // Throws at the first error, unlike Saxon, which reports the error to the compilation and
        // carries on.
        throw err;
    }

    /** Report a required attribute that is missing (XTSE0010). */
    protected void reportAbsence(String attribute) throws XPathException {
        compileError("Element must have an @" + attribute + " attribute", "XTSE0010");
    }

    /** An attribute value template; the stand-in reads fixed text only. */
    protected Expression makeAttributeValueTemplate(String value) {
        // Braces are kept as plain text here; Saxon parses the parts in braces as XPath
        // expressions.
        return new StringLiteral(value);
    }

    /** The children as a sequence constructor: text as text nodes, stylesheet elements compiled. */
    protected Expression compileSequenceConstructor(Compilation compilation) throws XPathException {
        List<Expression> list = new ArrayList<Expression>();
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child; (child = iter.next()) != null; ) {
            if (child.getNodeKind() == Type.TEXT) {
                list.add(new ValueOf(new StringLiteral(child.getStringValue()), false, false));
            } else if (child instanceof StyleElement) {
                list.add(((StyleElement) child).compile(compilation));
            }
        }
        return list.size() == 1 ? list.get(0) : new Block(list.toArray(new Expression[0]));
    }
}
