/*
 * Evaluates to a single boolean that is true when any value produced by the lookup expression
 * matches an item of the sequence held in the base variable, with each item keyed by its atomized
 * value. The base value is wrapped once in an IndexedValue, whose findItems builds or reuses a
 * hash index for that key expression and then probes it with the lookup values. When the base is a
 * user function parameter, the wrapped value is written back to the parameter's slot, so later
 * evaluations in the same call find it already indexed.
 */
package com.welromex.ee.optim;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.IndexedLookupExpressionCompiler;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;

public final class IndexedLookupExpression extends Expression {

    private Operand baseOp;
    private Operand lookupOp;
    /**
     * Key expression data(.) applied to each base item. It is not an operand, so it is neither
     * promoted nor listed by operands(); IndexedValue uses it to choose which of its cached
     * indexes to probe.
     */
    private Expression use;
    /**
     * Supplies the collator used when the index is probed, after provideContext binds it to the
     * dynamic context, and is written out as the comp attribute on export.
     */
    private AtomicComparer comparer;

    public IndexedLookupExpression(VariableReference base, Expression lookup, AtomicComparer comparer) {
        baseOp = new Operand(this, base, OperandRole.SINGLE_ATOMIC);
        lookupOp = new Operand(this, lookup, OperandRole.SINGLE_ATOMIC);
        use = new Atomizer(new ContextItemExpression());
        ExpressionTool.copyLocationInfo(lookup, use);
        this.comparer = comparer;
        // A global base variable is flagged as indexed when the expression is built; copy() runs
        // this constructor again, so copies flag it too.
        if (base.getBinding() instanceof GlobalVariable && !((GlobalVariable)base.getBinding()).isIndexedVariable()) {
            ((GlobalVariable)base.getBinding()).setIndexedVariable();
        }
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(baseOp, lookupOp);
    }

    public VariableReference getBase() {
        return (VariableReference) baseOp.getChildExpression();
    }

    public void setBase(VariableReference base) {
        baseOp.setChildExpression(base);
    }

    public void setLookup(Expression lookup) {
        lookupOp.setChildExpression(lookup);
    }

    public Expression getLookup() {
        return lookupOp.getChildExpression();
    }

    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }


    public VariableReference getBaseExpression() {
        return getBase();
    }

    public Expression getUseExpression() {
        return use;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) {
        // no need to typecheck, as we are generating it that way and we are immune to context-item changes
        return this;
    }

    public Expression copy() {
        IndexedLookupExpression ile = new IndexedLookupExpression((VariableReference)getBase().copy(),
            getLookup().copy(), comparer);
        ExpressionTool.copyLocationInfo(this, ile);
        return ile;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        } else {
            // If the offer does not replace the whole expression, base and lookup are promoted
            // separately. The base may come back bound to a different variable, so the
            // global-variable flag is checked again for the new binding.
            setBase((VariableReference)doPromotion(getBase(), offer));
            if (getBase().getBinding() instanceof GlobalVariable && !((GlobalVariable)getBase().getBinding()).isIndexedVariable()) {
                ((GlobalVariable)getBase().getBinding()).setIndexedVariable();
            }
            setLookup(doPromotion(getLookup(), offer));
            return this;
        }
    }


    public int computeCardinality() {
        // One boolean is always produced, even when the base or lookup sequence is empty, in which
        // case nothing can match and the result is false.
        return StaticProperty.EXACTLY_ONE;
    }

    public int computeSpecialProperties() {
        return getBase().getSpecialProperties();
    }

    public int getImplementationMethod() {
        return Expression.EVALUATE_METHOD;
    }

    public boolean equals(Object other) {
        if (other instanceof IndexedLookupExpression) {
            IndexedLookupExpression f = (IndexedLookupExpression)other;
            return getBase().equals(f.getBase()) && getLookup().equals(f.getLookup());
        }
        return false;
    }

    public int hashCode() {
        return "IndexedLookupExpression".hashCode() + getBase().hashCode() + getLookup().hashCode();
    }

    /**
     * Return the effective boolean value of the expression: true if any of the lookup values
     * is found in the index built over the value of the base variable.
     * @param context XPath context used during the evaluation
     * @return the result of the EXISTS function by looking up the required value in the index
     * @throws XPathException if a dynamic error occurs
     */

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {

        Sequence base = getBase().evaluateVariable(context);
        // If the variable's value is already an IndexedValue, its cached indexes are reused;
        // otherwise all its items are read into a new one.
        if (!(base instanceof IndexedValue)) {
            // If the base is a function parameter, replace its value by the indexed value so that
            // later lookups in the same call can reuse the index.
            Binding binding = getBase().getBinding();
            if (binding instanceof UserFunctionParameter) {
                IndexedValue iv = new IndexedValue(base.iterate());
                context.setLocalVariable(((UserFunctionParameter)binding).getLocalSlotNumber(), iv);
                base = iv;
            } else {
                // For other bindings the new IndexedValue is kept only for this evaluation, so its
                // index is rebuilt on every call.
                base = new IndexedValue(base.iterate());
            }
        }

        IndexedValue startValue = (IndexedValue)base;

        SequenceIterator values = getLookup().iterate(context);
        // The two true arguments ask for untyped values to be converted to the other operand's
        // type and for the first match only. For example, base (1, 2, 3) and lookup (5, 2) yield
        // the item 2, so the result is true.
        SequenceIterator result = startValue.findItems(use, values,
                true, true,
                comparer.provideContext(context),
                context);
        // One match is enough, so the iterator is not drained.
        return result.next() != null;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public int computeDependencies() {
        return getBase().getDependencies() | getLookup().getDependencies();
    }

    @Override
    public ExpressionCompiler getExpressionCompiler() {
        return new IndexedLookupExpressionCompiler();
    }

    @Override
    public void export(ExpressionPresenter destination) {
        destination.startElement("indexedLookup", this);
        // The comparer is written as an attribute, followed by the base and then the lookup as
        // child elements.
        destination.emitAttribute("comp", comparer.save());
        getBase().export(destination);
        getLookup().export(destination);
        destination.endElement();
    }


}
