// Stand-in for the host engine's class net.sf.saxon.expr.TryCatch: evaluates its try expression whole; on a dynamic
// error, the first catch whose test matches the error code gives the result instead.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

public class TryCatch extends Expression {

    private final Operand tryExpr;
    private final List<NodeTest> tests = new ArrayList<NodeTest>();
    private final List<Operand> catches = new ArrayList<Operand>();

    public TryCatch(Expression tryExpr) {
        this.tryExpr = new Operand(this, tryExpr, OperandRole.INSPECT);
    }

    public void addCatchExpression(NodeTest test, Expression catchExpr) {
        tests.add(test);
        catches.add(new Operand(this, catchExpr, OperandRole.INSPECT));
    }

    public Iterable<Operand> operands() {
        List<Operand> all = new ArrayList<Operand>(catches);
        all.add(0, tryExpr);
        return all;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        XPathException error;
        try {
            return new SequenceExtent(tryExpr.getChildExpression().iterate(context)).iterate();
        } catch (XPathException e) {
            error = e;
        } catch (UncheckedXPathException e) {
            error = e.getXPathException();
        }
        // This stub tests only the local part of the code, as an element name in no namespace, so
        // a catch that names a namespace never matches. The host matches the error's full QName
        // and binds the err: variables for the catch, which this stub does not do.
        String code = error.getErrorCodeLocalPart() == null ? "FOER0000" : error.getErrorCodeLocalPart();
        for (int i = 0; i < tests.size(); i++) {
            if (tests.get(i).matches(Type.ELEMENT, new NoNamespaceName(code), null)) {
                return catches.get(i).getChildExpression().iterate(context);
            }
        }
        throw error;
    }

    public Expression copy() {
        TryCatch copy = new TryCatch(tryExpr.getChildExpression().copy());
        for (int i = 0; i < tests.size(); i++) {
            copy.addCatchExpression(tests.get(i), catches.get(i).getChildExpression().copy());
        }
        return copy;
    }
}
