package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * The streaming adjunct of an expression: the part of its streaming support that the enterprise
 * edition adds. This base class applies the general streamability rules.
 */
public class StreamingAdjunct {

    private Expression expression;

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * Get the posture and sweep of the expression
     */
    public PostureAndSweep getStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        return computeStreamability(allowExtensions, contextInfo, reasons);
    }

    /**
     * The general rule: the expression is grounded; its sweep is the widest of its operands'
     * sweeps. An operand that is roaming or free-ranging, or a second consuming operand, makes it
     * roaming and free-ranging.
     */
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        Sweep sweep = Sweep.MOTIONLESS;
        for (Operand o : expression.operands()) {
            PostureAndSweep ps = o.getChildExpression().getStreamability(allowExtensions, contextInfo, reasons);
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            if (ps.getSweep() == Sweep.CONSUMING) {
                if (sweep == Sweep.CONSUMING) {
                    if (reasons != null) {
                        reasons.add("More than one operand of " + expression.getClass().getSimpleName() + " is consuming");
                    }
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
                sweep = Sweep.CONSUMING;
            }
        }
        return new PostureAndSweep(Posture.GROUNDED, sweep);
    }
}
