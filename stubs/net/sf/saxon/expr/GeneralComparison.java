// Stand-in for the host engine's class net.sf.saxon.expr.GeneralComparison: "=" between two sequences, true when
// some pair of their atomized items compares equal.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;

public class GeneralComparison extends BinaryExpression implements ComparisonExpression {

    private AtomicComparer comparer = CodepointCollatingComparer.getInstance();

    public GeneralComparison(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public void setAtomicComparer(AtomicComparer comparer) {
        this.comparer = comparer;
    }

    public int getSingletonOperator() {
        return operator == Token.EQUALS ? Token.FEQ : operator;
    }

    /** 0: nothing is known statically of the operands' cardinality. */
    public int getComparisonCardinality() {
        return 0;
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        // Operators other than "=" throw here, unlike Saxon, which also evaluates !=, <, <=, > and
        // >= between sequences.
        if (operator != Token.EQUALS) {
            throw new XPathException("The stand-in compares with \"=\" only");
        }
        List<AtomicValue> right = atomize(getRhsExpression().iterate(context));
        for (AtomicValue l : atomize(getLhsExpression().iterate(context))) {
            for (AtomicValue r : right) {
                if (comparer.comparesEqual(l, r)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<AtomicValue> atomize(SequenceIterator iter) throws XPathException {
        List<AtomicValue> values = new ArrayList<AtomicValue>();
        for (Item item; (item = iter.next()) != null; ) {
            // A node is atomized to a plain string here; Saxon gives its typed value,
            // untypedAtomic for an untyped node, which is cast to the other operand's type before
            // comparing.
            values.add(item instanceof AtomicValue ? (AtomicValue) item : new StringValue(item.getStringValue()));
        }
        return values;
    }

    /** Both operands are atomized; the result is a boolean. */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        for (Operand o : operands()) {
            PathMap.PathMapNodeSet nodes = o.getChildExpression().addToPathMap(pathMap, pathMapNodeSet);
            if (nodes != null) {
                nodes.setAtomized();
            }
        }
        return null;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public Expression copy() {
        GeneralComparison gc = new GeneralComparison(getLhsExpression().copy(), operator, getRhsExpression().copy());
        gc.comparer = comparer;
        return gc;
    }
}
