// Stand-in for the host engine's class net.sf.saxon.expr.Literal.
package net.sf.saxon.expr;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

public class Literal extends Expression {

    private final GroundedValue value;

    protected Literal(GroundedValue value) {
        this.value = value;
    }

    public static Literal makeLiteral(GroundedValue value) {
        return new Literal(value);
    }

    /** Write an atomic value: its string form and the name of its type. */
    public static void exportAtomicValue(AtomicValue value, ExpressionPresenter out) {
        out.startElement("atomic");
        out.emitAttribute("val", value.getStringValue());
        out.emitAttribute("type", value.getItemType().toString());
        out.endElement();
    }

    public static Literal makeEmptySequence() {
        return new Literal(EmptySequence.getInstance());
    }

    /** True if the expression is the literal boolean value given. */
    public static boolean isConstantBoolean(Expression exp, boolean value) {
        return exp instanceof Literal && ((Literal) exp).value instanceof BooleanValue
                && ((BooleanValue) ((Literal) exp).value).getBooleanValue() == value;
    }

    /** A single atomic value is written with its type; the empty sequence as "empty". */
    public void export(ExpressionPresenter out) {
        if (value.getLength() == 1 && value.itemAt(0) instanceof AtomicValue) {
            exportAtomicValue((AtomicValue) value.itemAt(0), out);
        } else {
            // Any value that is not one atomic item is written as "empty" here, a sequence of
            // several items too; Saxon writes such values with their items.
            out.startElement("empty");
            out.endElement();
        }
    }

    public GroundedValue getValue() {
        return value;
    }

    public ItemType getItemType() {
        return value instanceof AtomicValue ? ((AtomicValue) value).getItemType() : super.getItemType();
    }

    protected int computeCardinality() {
        int n = value.getLength();
        return n == 0 ? StaticProperty.EMPTY : n == 1 ? StaticProperty.EXACTLY_ONE : StaticProperty.ALLOWS_ONE_OR_MORE;
    }

    public SequenceIterator iterate(XPathContext context) {
        return value.iterate();
    }

    public String toString() {
        return value instanceof StringValue ? "'" + value.itemAt(0).getStringValue() + "'" : String.valueOf(value);
    }

    /** Equal when their values are. */
    public boolean equals(Object other) {
        return other instanceof Literal && value.equals(((Literal) other).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public Expression copy() {
        return new Literal(value);
    }
}
