/*
 * Decides whether a sort expression can be streamed. It first checks the sort's input on its own
 * and gives up unless that input is grounded. It then applies the general streamability rules to
 * the input together with the operands of each sort key.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.expr.sort.SortKeyDefinitionList;

/**
 * Streaming adjunct for a SortExpression; the sort is streamable only if its input is grounded
 */
public class SortExpressionAdjunct extends StreamingAdjunct {

    public PostureAndSweep computeStreamability(boolean allowExtensions,
                                                ContextItemStaticInfo contextInfo,
                                                List<String> reasons) {
        SortExpression exp = (SortExpression) getExpression();

        Expression sortInput = exp.getBaseExpression();
        // The input is checked against a fresh list, so that check's own reasons never reach the
        // caller; a refusal only adds the sort-specific message below.
        PostureAndSweep basePS = sortInput.getStreamability(allowExtensions, contextInfo, new ArrayList<>());
        if (basePS.getPosture() != Posture.GROUNDED) {
            reasons.add("A sort expression is not streamable unless the input sequence is grounded");
            // When the input is not grounded, the result is roaming and free-ranging rather than
            // an attempt at partial streaming.
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // Apply the general rules to the input sequence together with the operands of every sort key
        List<Operand> expandedOperands = new ArrayList<>();
        // The base operand goes first, so the general rules see the input ahead of the key
        // operands.
        expandedOperands.add(exp.getBaseOperand());

        SortKeyDefinitionList skdl = exp.getSortKeyDefinitionList();
        for (SortKeyDefinition skd : skdl) {
            // Each sort key can contribute several operands. A sort with two keys of two operands
            // each would give five operands in all, counting the input.
            for (Operand o : skd.operands()) {
                expandedOperands.add(o);
            }
        }

        // The result of the general rules decides the outcome here, because a grounded input alone
        // is not enough.
        return Streamability.generalStreamabilityRules(getExpression(), expandedOperands, allowExtensions, contextInfo, reasons);
    }

}
