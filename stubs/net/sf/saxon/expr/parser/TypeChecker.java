// Stand-in for the host engine's class net.sf.saxon.expr.parser.TypeChecker: checks a value against a required
// sequence type (item kind and cardinality) with the role's error code, at compile time for a literal and otherwise
// when the value is evaluated. It converts nothing.
package net.sf.saxon.expr.parser;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

public class TypeChecker {

    /**
     * backwardsCompatible and visitor are ignored here; Saxon applies the XPath 1.0 conversion
     * rules when the first is true.
     */
    public static Expression staticTypeCheck(Expression supplied, SequenceType req, boolean backwardsCompatible,
                                             RoleDiagnostic role, ExpressionVisitor visitor) throws XPathException {
        if (req.getPrimaryType() == AnyItemType.getInstance() && req.getCardinality() == StaticProperty.ALLOWS_ZERO_OR_MORE) {
            return supplied;
        }
        if (supplied instanceof Literal) {
            check(((Literal) supplied).getValue().iterate(), req, role, supplied.getLocation());
            return supplied;
        }
        return new Checker(supplied, req, role);
    }

    /** The items of a value, once each has been found to match the required type. */
    private static List<Item> check(SequenceIterator iter, SequenceType req, RoleDiagnostic role, Location loc) throws XPathException {
        List<Item> items = new ArrayList<Item>();
        for (Item item; (item = iter.next()) != null; ) {
            if (!matches(req.getPrimaryType(), item)) {
                throw new XPathException("Required item type of " + role.getMessage() + " is " + req.getPrimaryType()
                        + "; supplied value has item type " + (item instanceof AtomicValue ? ((AtomicValue) item).getItemType()
                        : item instanceof NodeInfo ? "node()" : "function(*)"), role.getErrorCode(), loc);
            }
            items.add(item);
        }
        if (items.isEmpty() && (req.getCardinality() & StaticProperty.ALLOWS_ZERO) == 0) {
            throw new XPathException("An empty sequence is not allowed as " + role.getMessage(), role.getErrorCode(), loc);
        }
        if (items.size() > 1 && (req.getCardinality() & StaticProperty.ALLOWS_MANY) == 0) {
            throw new XPathException("A sequence of more than one item is not allowed as " + role.getMessage(), role.getErrorCode(), loc);
        }
        return items;
    }

    private static boolean matches(ItemType type, Item item) {
        // Only node tests and xs:anyAtomicType are really tested; any other required type, such as
        // xs:string or a function type, accepts every item in this stub, unlike Saxon.
        return type instanceof NodeTest ? item instanceof NodeInfo && ((NodeTest) type).matchesNode((NodeInfo) item)
                : type != BuiltInAtomicType.ANY_ATOMIC || item instanceof AtomicValue;
    }

    /** Checks the value of its operand each time it is evaluated. */
    private static class Checker extends Expression {

        private final Operand operand;
        private final SequenceType req;
        private final RoleDiagnostic role;

        Checker(Expression base, SequenceType req, RoleDiagnostic role) {
            this.operand = new Operand(this, base, OperandRole.SAME_FOCUS_ACTION);
            this.req = req;
            this.role = role;
            setLocation(base.getLocation());
            setRetainedStaticContext(base.getRetainedStaticContext());
        }

        public Iterable<Operand> operands() {
            return operandList(operand);
        }

        public ItemType getItemType() {
            return operand.getChildExpression().getItemType();
        }

        public SequenceIterator iterate(XPathContext context) throws XPathException {
            // The whole operand is read and checked before the first item is returned, whereas
            // Saxon checks items as they are read.
            return new SequenceExtent(check(operand.getChildExpression().iterate(context), req, role, getLocation())).iterate();
        }

        public Expression copy() {
            return new Checker(operand.getChildExpression().copy(), req, role);
        }
    }
}
