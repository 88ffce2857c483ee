package com.welromex.ee.pattern.preconditions;

import com.welromex.ee.pattern.PatternOptimizationEE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.sort.AtomicSortComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.Tokenize_3;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.value.BooleanValue;

/**
 *
 * This class should contain all preprocessed information about the context conditions that are not rule dependent.
 * As preprocessing occurs this class will discover tokenization.
 */

public class RealPreconditions implements PreconditionSet {


    public static long diagTime = 0;


    private PatternOptimizationEE patternOptimization;

    /**
     * Replaces the optimizer whose preconditionMinUses threshold filterUsage reads.
     */
    public void setPatternOptimization(PatternOptimizationEE patternOptimization) {
        this.patternOptimization = patternOptimization;
    }

        /**
         * Input set of precondition rawConditions
         */
    Collection<Expression> rawConditions = new HashSet<Expression>();

    public int getIndexCount() {
        return indexCount;
    }

    /**
     * Number of indexes allocated to the conditions.
     */
    int indexCount = 0;


    /**
     * The occurrence of each of the input conditions
     */
    Map<Expression, Integer> occurrences = new HashMap<Expression, Integer>();

    /**
     * Sorted conditions by occurrences
     */
    List<Expression> sorted = null;

    /*
     * used to track equivalent structures that are not identical
     */

    Map<Expression,Condition> conditions = new HashMap<Expression,Condition>();


    int tokenizedConditionCount = 0;

    public RealPreconditions( PatternOptimizationEE patternOptimization) {
        super();
        this.patternOptimization = patternOptimization;
    }


    /**
     * A null collection is ignored. Each element is counted every time it appears, while
     * rawConditions holds it once. For example, adding [a, a] and then [a] gives count(a) == 3.
     */
    public void addAll(Collection<Expression> c) {
        if (c == null) return;
        rawConditions.addAll(c);
        for (Expression e: c) {
            Integer i = occurrences.get(e);
            if (i == null) {
                i = new Integer(1);
            }
            else {
                i = i+1;
            }
            occurrences.put(e, i);
        }
    }

    public Matcher makeRuleSearchState(SimpleMode mode) {
        return new Matcher(this,mode);
    }



    /**
     * The order matters. filterUsage reads rawConditions, and lookForTokens empties it after
     * moving every survivor into conditions. Swapping the two calls would filter an empty set.
     */
    public void process() {
        filterUsage();

        lookForTokens();


    }

    /**
     * Comparisons whose left side is a tokenize call are grouped by that call, so comparisons on
     * equal tokenize calls share one TokenizedCondition. Any other expression gets its own
     * ExpressionCondition.
     */
    private void lookForTokens() {
        conditions = new HashMap<Expression,Condition>();
        Set<Expression> retained = new HashSet<Expression>();
        for (Expression e : rawConditions) {
            if (isTokenizeCompare(e)) {
                GeneralComparison g = (GeneralComparison) e;
                SystemFunctionCall tokenizeCall = (SystemFunctionCall) g.getLhsExpression();
                Condition  tokenCondition = conditions.get(tokenizeCall);
                if (tokenCondition == null) {
                    tokenCondition = new TokenizedCondition(tokenizeCall);
                    conditions.put(tokenizeCall, tokenCondition);
                    // The grouping key gets the count of the first comparison met, so every key in
                    // conditions has an occurrences entry for the comparator.
                    occurrences.put(tokenizeCall, occurrences.get(e));
                }

                tokenCondition.add(e);
            }
            else {
                Condition le = conditions.get(e);
                if (le == null) {
                    le = new ExpressionCondition(e);
                    conditions.put(e,le);
                } // else a duplicate
                le.add(e);
            }
        }
        // From here on, only conditions holds the surviving expressions.
        rawConditions = retained;


    }

    private boolean isTokenizeCompare(Expression e) {
        return e instanceof GeneralComparison && ((GeneralComparison) e).getLhsExpression().isCallOn(Tokenize_3.class);
    }

    /**
     * Return the number of occurrences of a condition
     * @param e
     * @return the number of occurrences
     */
    public int count(Expression e) {
        // Returns 0 for an expression that was never added.
        Integer i = occurrences.get(e);
        return (i == null ? 0 : i);
    }

    /**
     * Get the rawConditions sorted by occurrences in rules.
     * @return
     */
    public List<Expression> getSortedConditions() {
        // The order is computed once and cached, so later calls to getIndexes reuse the same
        // ordering.
        if (sorted == null) {
             sorted = new ArrayList<Expression>();
             for (Expression e: conditions.keySet()) { sorted.add(e);}

            Collections.sort(sorted,new compareOccurrences());
        }
        return sorted;
    }



    private class compareOccurrences implements Comparator<Expression> {
        @Override
        public int compare(Expression o1, Expression o2) {
            // This sorts in descending order of use, so the most frequent conditions get the
            // lowest indexes.
            return occurrences.get(o2) - occurrences.get(o1);
        }

    }

    /**
     * Remove rawConditions that occur less then some threshold.
     */
    private void filterUsage() {
        int minUses = patternOptimization.preconditionMinUses;

        Collection<Expression> ce = new HashSet<Expression>();
        for (Expression c : rawConditions ) {
            // Every element of rawConditions was counted by addAll, so get never returns null
            // here. With minUses = 2, a condition used by one rule is dropped.
            if (occurrences.get(c) >= minUses) ce.add(c);
        }
        rawConditions = ce;

    }


    /**
     * Set the virtual index for each condition expression
     */
    private void setIndexes() {
        int j = 0;
        int ti = 0;
        // Each condition continues numbering from where the previous one stopped. A tokenized
        // condition with two distinct tokens takes two consecutive indexes. indexCount ends
        // as the total number of indexes, and tokenizedConditionCount as the number of tokenized conditions.
        for (Expression e : getSortedConditions()) {
            Condition c = conditions.get(e);
            if (c instanceof TokenizedCondition) {
                ((TokenizedCondition) c).setTokenizerIndex(ti++);
            }
            j = c.setIndex(j);
        }

        indexCount = j;
        tokenizedConditionCount = ti;


    }

    public Map<Expression, Integer> getIndexes() {
        setIndexes();
        Map<Expression, Integer> result = new HashMap<Expression, Integer>();
        for (Condition c : this.conditions.values()) {
            result.putAll(c.getIndexes());
        }
        return result;
    }

    public void export(ExpressionPresenter out) {
        if (!conditions.isEmpty()) {
            out.startElement("c.pre");
            if (conditions != null) {
                for (Condition e : conditions.values()) {
                    e.export(out);
                }
            }
            out.endElement();
        }
    }


    public static Set<Expression> intersect(Set<Expression> eList1,
            Collection<Expression> eList2) {
        Set<Expression> result = new HashSet<Expression>();
        // A null on either side yields an empty set. The result is always a new set and the inputs
        // are left unchanged.
        if (eList1 == null || eList2 == null)
            return result;

        result = new HashSet<Expression>(eList1);
        result.retainAll(eList2);

        return result;
    }

    public static Set<Expression> union(Set<Expression> eList1,
            Set<Expression> eList2) {
        Set<Expression> result = new HashSet<Expression>();
        if (eList1 != null)
            result.addAll(eList1);
        if (eList2 != null)
            result.addAll(eList2);

        return result;
    }

    /**
     * Return the first set minus the second set
     *
     * @param eList1
     * @param eList2
     * @return
     */
    public static Set<Expression> except(Set<Expression> eList1,
            Set<Expression> eList2) {
        Set<Expression> result = new HashSet<Expression>();
        if (eList1 == null)
            return result;

        result.addAll(eList1);

        if (eList2 == null)
            return result;

        result.removeAll(eList2);
        return result;
    }

    /**
     * Return the union minus the intersection
     *
     * @param eList1
     * @param eList2
     * @return
     */
    public static Set<Expression> difference(Set<Expression> eList1,
            Set<Expression> eList2) {
        // This is the symmetric difference. For example, {a,b} and {b,c} give {a,c}.
        Set<Expression> result = union(eList1, eList2);
        Set<Expression> intersection = intersect(eList1, eList2);
        result.removeAll(intersection);
        return result;
    }

    /**
     * A null set gives null rather than an empty set.
     */
    public static Set<Expression> applyAxis(byte axis, Set<Expression> exps) {
        if (exps != null) {
            Set<Expression> result = new HashSet<Expression>();

            for (Expression e : exps) {
                result.add(applyAxis(axis, e));
            }

            return result;
        }
        return null;
    }

    /**
     * This builds axis::element()[e]. A null e gives null.
     */
    public static Expression applyAxis(byte axis, Expression e) {
        if (e instanceof Expression) {
            AxisExpression ax = new AxisExpression(axis, NodeKindTest.ELEMENT);

            FilterExpression fe = new FilterExpression(ax, e);

            return fe;
        } else {
            return null;
        }
    }

    public static boolean isContainsLiteral(Expression e) {
        return e.isCallOn(Contains.class)
                && ((FunctionCall) e).getArg(1) instanceof StringLiteral;
    }

    /**
     * Construct an expression that can be used instead of contains: a general comparison of the
     * whitespace tokenization of the first argument against the trimmed literal
     * @param f
     * @return
     */

    public static Expression makeTokenizingComparison(FunctionCall f) {
        // The caller must have checked isContainsLiteral, or these casts fail. For example,
        // contains(@class, ' foo ') becomes tokenize(@class, '\s+') compared with 'foo'.
        StringLiteral sl = (StringLiteral) f.getArg(1);
        String st = sl.getStringValue();
        st = st.replaceAll("^\\s+|\\s+$", "");
        StringLiteral result = new StringLiteral(st);  // Perform token level trim of leading and trailing spaces on result
        Expression[] args = new Expression[2];
        // The first argument is copied so the new tree does not share that node with the original
        // call.
        args[0] = f.getArg(0).copy();
        args[1] = new StringLiteral("\\s+");
        Expression tokenize = SystemFunction.makeCall("tokenize",f.getRetainedStaticContext(),args);
        GeneralComparison comparison = new GeneralComparison(tokenize, 50, result);

        comparison.setRetainedStaticContext(f.getRetainedStaticContext());
        comparison.setAtomicComparer(AtomicSortComparer.makeSortComparer(CodepointCollator.getInstance(),513,null));
        return comparison;
    }

    /**
     *
     * @param e
     * @param patternOptimization ;
     * @return The result of (possibly) tokenization
     */
    public static Expression evaluatedFunction(Expression e,
            Expression isTrue, PatternOptimizationEE patternOptimization) {

        // The constant true is returned only when tokenization is enabled, e is contains with a
        // literal second argument, and its tokenized form equals isTrue. In every other case e is
        // returned unchanged.
        if (patternOptimization.isUseTokenization()
                && isContainsLiteral(e)) {
            Expression tokenCompare = RealPreconditions.makeTokenizingComparison((FunctionCall)e);
            if (tokenCompare.equals(isTrue))
                return Literal.makeLiteral(BooleanValue.TRUE);

        }
        return e;
    }

    public static boolean isTrue(Expression e) {
        return Literal.isConstantBoolean(e, true);
    }



}
