/*
 * Groups comparisons whose left side is one shared tokenize call and gives each distinct
 * right-hand token its own index. Calls to add collect the comparisons, setIndex then numbers the
 * tokens, and getIndexes, indexFor and export read those numbers, so setIndex has to run before
 * the others.
 */
package com.welromex.ee.pattern.preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.trace.ExpressionPresenter;

public class TokenizedCondition implements Condition
 {
    Expression tokenizeCall;
    List<Expression> uses = new ArrayList<Expression>();
    /**
     * A set, so comparisons against equal tokens share a single index.
     */
    Set<Expression> tokens = new HashSet<Expression>();
    Map<Expression, Integer> indicies;
    int tokenizerIndex;

    TokenizedCondition(Expression e) {
        tokenizeCall = e;
    }

    @Override
    public void add(Expression e) {
        // Anything other than a general comparison is ignored and gets no index.
        if (e instanceof GeneralComparison) {
            GeneralComparison g = (GeneralComparison) e;
            uses.add(e);
            tokens.add(g.getRhsExpression());
        }
    }

    public List<Expression> getConditionExpressions() {
        return uses;
    }

    /**
     * Numbers tokens consecutively from i in set iteration order and returns the next free index,
     * e.g. i=5 with two tokens gives 5 and 6 and returns 7.
     */
    @Override
    public int setIndex(int i) {
        if (indicies == null) {
            indicies = new HashMap<Expression, Integer>();
        }
        for (Expression e : tokens) {
            indicies.put(e, i++);
        }
        return i;
    }

    @Override
    public Map<Expression, Integer> getIndexes() {
        Map<Expression, Integer> result = new HashMap<Expression, Integer>();
        // Each use maps to its token's index, so duplicate tokens give equal values.
        for (Expression e : uses) {
            result.put(e, indicies.get(((GeneralComparison) e)
                    .getRhsExpression()));
        }
        return result;
    }

    @Override
    public int indexFor(Expression e) {
        // Returns -1 for an unrecorded expression or before indexing.
        if (e instanceof GeneralComparison) {
            Expression t = ((GeneralComparison) e).getRhsExpression();

            if (uses.contains(e)) {
                if (indicies != null && indicies.get(t) != null)
                    return indicies.get(t);
            }
        }
        return -1;
    }

    @Override
    public void export(ExpressionPresenter out) {
        out.startElement("c.Tok");
        tokenizeCall.export(out);
        out.startElement("Values");
        for (Expression v : tokens) {
            out.startSubsidiaryElement("value");
            out.emitAttribute("index", "" + indicies.get(v));
            v.export(out);
            out.endElement();
        }
        out.endElement();
        out.endElement();

    }

    public void setTokenizerIndex(int i) {
        tokenizerIndex = i;
    }

}
