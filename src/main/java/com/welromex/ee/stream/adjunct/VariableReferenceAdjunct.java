package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.pattern.Pattern;

/**
 * Streaming adjunct for a VariableReference; the posture is only derived from the binding
 * where the variable is a local variable bound to the context item.
 */
public class VariableReferenceAdjunct extends StreamingAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // A variable gives no pattern, so callers cannot match its nodes through a trigger.
        return null;  // nodes selected by a variable currently unknown
    }


    /**
     * Determine the posture and sweep of the variable reference
     *
     * @param allowExtensions true if vendor extensions allowed
     * @param contextInfo information about the context item
     * @param reasons list to which reasons for non-streamability may be added
     * @return the computed posture and sweep
     */
    public PostureAndSweep computeStreamability(
            boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        VariableReference var = (VariableReference)getExpression();
        if (var instanceof LocalVariableReference) {
            LocalBinding binding = (LocalBinding)var.getBinding();
            // Only a let bound to the context item is analysed; any other variable falls through
            // to grounded and motionless.
            if (binding instanceof LetExpression && ((LetExpression)binding).getSequence() instanceof ContextItemExpression) {
                ContextItemExpression cie = (ContextItemExpression)((LetExpression)binding).getSequence();
                if (cie.getPosture() == Posture.GROUNDED) {
                    return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
                } else {
                    // If the variable reference is inside a repeatedly-evaluated operand,
                    // then the actual binding of the variable in any one iteration
                    // is fleeting.
                    for (Expression e = var, parent; e != binding; e = parent) {
                        // Walks the parents from the reference up to the binding, which must lie
                        // on that chain. Any repeatedly evaluated operand along the way makes each
                        // binding fleeting.
                        parent = e.getParentExpression();
                        for (Operand o : parent.operands()) {
                            if (o.getChildExpression() == e) {
                                if (o.isEvaluatedRepeatedly()) {
                                    return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                                }
                            }
                        }
                    }
                    // Not inside a repeated operand: the reference takes the context item's own
                    // posture and sweep, if known.
                    return cie.getPostureAndSweepIfKnown();
                }
            }
        }
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

}
