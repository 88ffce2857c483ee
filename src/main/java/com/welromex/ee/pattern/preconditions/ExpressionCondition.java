/*
 * Condition holding one expression and the single slot index assigned to it. setIndex claims
 * exactly one slot and returns the next free one, indexFor returns that slot whatever expression
 * is passed, and getIndexes reports the single expression with it.
 */
package com.welromex.ee.pattern.preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trace.ExpressionPresenter;

public class ExpressionCondition implements Condition {

    Expression expression;
    int index;

    ExpressionCondition(Expression expression)
    {
        this.expression = expression;
    }

    @Override
    public void export(ExpressionPresenter out) {

        out.startElement("c.Exp");

        out.emitAttribute("index", "" + index);
        out.emitAttribute("exp", expression.toString());

        expression.export(out);

        out.endElement();
    }

    @Override
    public int setIndex(int index) {
        // Post-increment: setIndex(3) stores 3 and returns 4.
        this.index = index++;
        return index;
    }

    @Override
    public int indexFor(Expression expression) {
        return index;
    }

    /**
     * Replaces the held expression rather than adding a second one.
     */
    public void add(Expression expression)
    {
        this.expression = expression;
    }
    public List<Expression> getConditionExpressions()
    {
        List<Expression> result = new ArrayList<Expression>();
        result.add(expression);
        return result;
    }

    public Map<Expression,Integer> getIndexes() {
        Map<Expression,Integer> result = new HashMap<Expression,Integer>();
        result.put(expression,index);
        return result;
    }
}
