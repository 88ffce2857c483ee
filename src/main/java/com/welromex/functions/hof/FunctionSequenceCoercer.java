/*
 * Wraps an expression so that each item it yields is replaced by a CoercedFunction of the required
 * function type, lazily as the result is iterated. An item that is not a function raises XPTY0004
 * with a message built by the role, and an arity mismatch raises the error from
 * CoercedFunction.coerce. The base expression is the only operand, and copy rebuilds the wrapper
 * around a copy of it.
 */
package com.welromex.functions.hof;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.FunctionSequenceCoercerCompiler;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.UType;

/**
 * The expression that the type checker puts round a sequence of function items that must have a function
 * type: each item is coerced to that type (CoercedFunction); an item that is not a function is an error.
 */
public class FunctionSequenceCoercer extends Expression {

    private final Operand operand;
    private final SpecificFunctionType requiredItemType;
    private final RoleDiagnostic role;

    public FunctionSequenceCoercer(Expression sequence, SpecificFunctionType requiredItemType, RoleDiagnostic role) {
        // The base is registered as an INSPECT operand, so tree walks reach it through operands().
        operand = new Operand(this, sequence, OperandRole.INSPECT);
        this.requiredItemType = requiredItemType;
        this.role = role;
    }

    public Iterable<Operand> operands() {
        return operandList(operand);
    }

    public Expression getBaseExpression() {
        return operand.getChildExpression();
    }

    public SpecificFunctionType getItemType() {
        return requiredItemType;
    }

    public RoleDiagnostic getRole() {
        return role;
    }

    /**
     * Coercion maps one item to exactly one item, so the cardinality is that of the base
     * expression.
     */
    protected int computeCardinality() {
        return getBaseExpression().getCardinality();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Each base item is mapped only when the iterator reaches it, so an error surfaces at the
        // offending item rather than at the start.
        return new ItemMappingIterator(getBaseExpression().iterate(context), item -> {
            if (!(item instanceof Function)) {
                throw new XPathException(role.composeErrorMessage(requiredItemType, UType.getUType(item)), "XPTY0004");
            }
            return CoercedFunction.coerce((Function) item, requiredItemType, role);
        }, true);
    }

    public Expression copy() {
        // The required type and the role are shared with the new expression; only the base
        // expression is copied.
        return new FunctionSequenceCoercer(getBaseExpression().copy(), requiredItemType, role);
    }

    public ExpressionCompiler getExpressionCompiler() {
        // Bytecode generation for this expression is handed to FunctionSequenceCoercerCompiler.
        return new FunctionSequenceCoercerCompiler();
    }
}
