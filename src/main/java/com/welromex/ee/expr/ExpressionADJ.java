package com.welromex.ee.expr;

import com.welromex.ee.optim.RewriteContext;
import com.welromex.ee.pattern.Adjunct;
import com.welromex.ee.pattern.PatternOptimizationEE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.Type;

// The Adjunct record for an expression base class

/**
 * Base Class for all Expression-ADJ implementations
 */
public class ExpressionADJ extends Adjunct {
    public Expression expr;
    /**
     * Operand adjuncts are kept in the order of expr.operands() and are fixed at construction.
     */
    List<ExpressionADJ> operands = new ArrayList<ExpressionADJ>();
    /**
     * A single static instance, shared by all adjuncts.
     */
    public static ContextItemStaticInfo ci = new ContextItemStaticInfo(Type.NODE_TYPE, false);

    public ExpressionADJ(Expression e) {
        super();
        expr = e;
        for (Operand o : e.operands()) {
            operands.add(Adjunct.getExpressionAdjunct(o.getChildExpression()));
        }
    }

    /**
     * This is the union of all operand preconditions. Null sets are skipped and duplicates merge
     * in the HashSet.
     */
    public static Set<Expression> getOperandPreconditions(PatternOptimizationEE patternOptimization,
                                                          Expression e) {
        Set<Expression> pre = new HashSet<Expression>();
        for (Operand o : e.operands()) {
            Set<Expression> p = getPreconditions(patternOptimization, o.getChildExpression());
            if (p != null) {
                pre.addAll(p);
            }
        }
        return pre;
    }

    public static Set<Expression> getPreconditions(PatternOptimizationEE patternOptimization,
                                                   Expression e) {
        ExpressionADJ ea = Adjunct.getExpressionAdjunct(e);
        return ea.getPreconditions(patternOptimization);
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return expr.getRetainedStaticContext();
    }

    /**
     * Interpose a typeswitch based on the name for this node.
     *
     * @param nameCode the name to be enforced
     * @return the expression when rewritten.
     */
    public Expression optimizeForName(int nameCode) {
        return expr;
    }

    /**
     * Interpose a typeswitch to reject atomization results of the wrong type.
     *
     * @param type the expected type
     * @return the expression when rewritten.
     */
    public Expression optimizeForType(int type) {
        return expr;
    }

    /**
     * Optimize for context type
     *
     * @param contextItemType the context item type
     * @return the expression when rewritten.
     */
    public Expression optimizeForContextType(ContextItemStaticInfo contextItemType) {
        return expr;
    }

    /**
     * Optimize the operands for context type
     *
     * @param contextItemType the context item type
     * @return the operands when rewritten.
     */
    public List<Expression> optimizeOperandsForContextType(ContextItemStaticInfo contextItemType) {
        List<Expression> result = new ArrayList<Expression>();
        for (Operand o : expr.operands()) {
            ExpressionADJ ea = Adjunct.getExpressionAdjunct(o.getChildExpression());
            result.add(ea.optimizeForContextType(contextItemType));
        }
        return result;
    }

    /*
     * Apply an Axis qualifier to this expression, filtering the elements on the
     * given axis by this expression
     */
    public Expression applyAxis(byte axis) {
        // For a given axis this builds axis::element()[expr], with this expression as the
        // predicate.
        AxisExpression step = new AxisExpression(axis, NodeKindTest.ELEMENT);
        return new FilterExpression(step, expr);
    }


    /*
     * Replace a node expression with a Boolean Expression.
     */
    public Expression evaluateAgainstBoolean(Expression e, PatternOptimizationEE patternOptimization) {
        return expr;
    }

    /**
     * Get the preconditions of this expression
     */
    public Set<Expression> getPreconditions(PatternOptimizationEE patternOptimization) {
        // The default is no preconditions. The set returned is a new, mutable one so callers can
        // addAll into it.
        return new HashSet<Expression>();
    }

    /**
     * Get the combined preconditions of the operands of this expression
     */
    public Set<Expression> getOperandPreconditions(PatternOptimizationEE patternOptimization) {
        Set<Expression> pre = new HashSet<Expression>();
        for (Operand o : expr.operands()) {
            Set<Expression> p = getPreconditions(patternOptimization, o.getChildExpression());
            if (p != null) {
                pre.addAll(p);
            }
        }
        return pre;
    }


    public Expression copyLocationInfo(Expression e) {
        ExpressionTool.copyLocationInfo(expr, e);
        return e;
    }

    /**
     * Ask if the given expression is a call on the given function.
     *
     * @param function -- the SystemFunction to check for.
     * @return true if it is, else false
     */
    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return expr.isCallOn(function);
    }


    // Unification Methods

    public boolean sameClass(ExpressionADJ adj) {
        // Both the expression class and the adjunct class must match.
        return expr.getClass().equals(adj.expr.getClass()) && getClass().equals(adj.getClass());
    }

    public Set<RewriteContext> unifyingBindings(ExpressionADJ source, RewriteContext rc) {
        return null;
    }

    public Expression unify(ExpressionADJ source, RewriteContext rc) {
        return null;
    }

    /**
     * Operand counts must match. Operands are unified pairwise in order through important(), and
     * any single failure returns null for the whole.
     */
    public Expression[] unifyOperands(ExpressionADJ source, RewriteContext rc) {
        if (operands.size() == source.operands.size()) {
            Expression[] parts = new Expression[operands.size()];
            for (int i = 0; i < operands.size(); i++) {
                ExpressionADJ o1 = operands.get(i).important();
                ExpressionADJ o2 = source.operands.get(i).important();
                Expression e = o1.unify(o2, rc);
                if (e == null) {
                    return null;
                }
                parts[i] = e;
            }
            return parts;
        }
        return null;
    }

    public Set<RewriteContext> unifyOperandBindings(ExpressionADJ source, RewriteContext rc) {
        if (operands.size() == source.operands.size()) {
            for (int i = 0; i < operands.size(); i++) {
                ExpressionADJ o1 = operands.get(i).important();
                ExpressionADJ o2 = source.operands.get(i).important();
                // The direction is reversed here: the source operand is unified against this one.
                // Bindings go into rc in place, so a failure part way leaves earlier bindings set.
                Expression e = o2.unify(o1, rc);
                if (e == null) {
                    return null;
                }

            }
            Set<RewriteContext> result = new HashSet<RewriteContext>();
            // On success the only binding set returned is rc itself.
            result.add(rc);
            return result;
        }
        return null;
    }

    public Expression[] interpolateVariablesOperands(RewriteContext rc) {
        Expression[] parts = new Expression[operands.size()];
        for (int i = 0; i < operands.size(); i++) {
            ExpressionADJ o1 = operands.get(i);
            parts[i] = o1.interpolateVariables(rc);
        }
        return parts;
    }

    public Expression interpolateVariables(RewriteContext rc) {
        return expr;
    }

    /**
     * By default an adjunct unifies as itself. Subclasses may return another adjunct to unify
     * against.
     */
    public ExpressionADJ important() {
        return this;
    }

    @Override
    public void export(ExpressionPresenter out) {
        expr.export(out);
    }


}
