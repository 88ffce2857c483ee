/*
 * Keeps one analysis object per expression or pattern node in two static maps keyed by object
 * identity. Each object is created on first request, with the subclass chosen by the node's
 * runtime class. Callers reach adjuncts only through the two static getters, so a node asked for
 * twice gets the same adjunct. The instance methods then run the optimisation's definitions
 * against an adjunct: index gathers the entries of a pattern adjunct under index definitions, and
 * processRewrites finds the result of the first rewrite that applies.
 */
package com.welromex.ee.pattern;

import com.welromex.ee.expr.AxisExpressionADJ;
import com.welromex.ee.expr.BinaryExpressionADJ;
import com.welromex.ee.expr.ExpressionADJ;
import com.welromex.ee.expr.FilterExpressionADJ;
import com.welromex.ee.expr.FunctionCallADJ;
import com.welromex.ee.expr.UnaryExpressionADJ;
import com.welromex.ee.expr.VariableReferenceADJ;
import com.welromex.ee.expr.WhichOf;
import com.welromex.ee.expr.WhichOfADJ;
import com.welromex.ee.pattern.preconditions.IndexDefn;
import com.welromex.ee.pattern.preconditions.RewriteDefn;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.trace.ExpressionPresenter;

/**
 * The analysis record that the pattern optimisation keeps beside one node of an expression or pattern tree. The
 * factory makes one adjunct per node, of the class that fits the node's class, and finds it again by the node's
 * identity. A pattern, being also an expression, can have one of each.
 */
public abstract class Adjunct {

    /**
     * Identity keys mean that two distinct but equal nodes get separate adjuncts; nothing here
     * removes an entry.
     */
    private static final Map<Expression, ExpressionADJ> expressionAdjuncts =
            Collections.synchronizedMap(new IdentityHashMap<Expression, ExpressionADJ>());
    private static final Map<Pattern, PatternADJ> patternAdjuncts =
            Collections.synchronizedMap(new IdentityHashMap<Pattern, PatternADJ>());

    public static ExpressionADJ getExpressionAdjunct(Expression e) {
        ExpressionADJ a = expressionAdjuncts.get(e);
        if (a == null) {
            // The tests run in this order, so a node that is an instance of several listed classes
            // gets the first match; any other node gets the plain ExpressionADJ.
            if (e instanceof WhichOf) {
                a = new WhichOfADJ(e);
            } else if (e instanceof AxisExpression) {
                a = new AxisExpressionADJ(e);
            } else if (e instanceof LocalVariableReference) {
                a = new VariableReferenceADJ(e);
            } else if (e instanceof BinaryExpression) {
                a = new BinaryExpressionADJ(e);
            } else if (e instanceof UnaryExpression) {
                a = new UnaryExpressionADJ(e);
            } else if (e instanceof SystemFunctionCall) {
                a = new FunctionCallADJ(e);
            } else if (e instanceof FilterExpression) {
                a = new FilterExpressionADJ(e);
            } else {
                a = new ExpressionADJ(e);
            }
            expressionAdjuncts.put(e, a);
        }
        return a;
    }

    public static PatternADJ getPatternAdjunct(Pattern p) {
        PatternADJ a = patternAdjuncts.get(p);
        if (a == null) {
            // Only a PatternWithPredicate gets the subclass that compares predicates; every other
            // pattern gets PatternADJ.
            a = p instanceof PatternWithPredicate ? new PatternWithPredicateADJ(p) : new PatternADJ(p);
            patternAdjuncts.put(p, a);
        }
        return a;
    }

    /**
     * The index entries of a pattern under the index definitions that unify with it; empty if none does.
     */
    public Set<IndexDefn.Indexation> index(List<IndexDefn> defns) {
        Set<IndexDefn.Indexation> result = new HashSet<IndexDefn.Indexation>();
        for (IndexDefn d : defns) {
            // The cast requires this to be a pattern adjunct; a null result means the definition
            // does not unify and adds nothing.
            Set<IndexDefn.Indexation> s = d.unifyIndex((PatternADJ) this);
            if (s != null) {
                result.addAll(s);
            }
        }
        return result;
    }

    /**
     * Apply the first rewrite definition that unifies with this expression; null if none does.
     */
    public Adjunct processRewrites(PatternOptimizationEE patternOptimization) {
        if (this instanceof ExpressionADJ) {
            // Definitions are tried in list order and the first non-null replacement wins; e.g. if
            // the second and third both unify, only the second applies.
            for (RewriteDefn d : patternOptimization.rewriteDefnList) {
                Expression e = d.unify((ExpressionADJ) this);
                if (e != null) {
                    // The result is the adjunct of the new expression, made or found through the
                    // identity map; this adjunct is not altered here.
                    return getExpressionAdjunct(e);
                }
            }
        }
        return null;
    }

    public abstract void export(ExpressionPresenter out);
}
