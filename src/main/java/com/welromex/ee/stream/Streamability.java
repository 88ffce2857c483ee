package com.welromex.ee.stream;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

/**
 * This class contains a number of utility methods and constants used in the processing of streamed expressions.
 */

public class Streamability {

    public static final int OFF = 0;
    public static final int STANDARD = 1;
    public static final int EXTENDED = 2;

    /**
     * Determine whether any operand of an expression is consuming, or potentially consuming.
     * A "potentially consuming" operand is one where the posture of the operand is known
     * to be descending -- this covers the cases where the operand might be consuming unless
     * the context item happens to be a leaf node.
     *
     * @param exp the expression whose operands are to be inspected
     * @return the selected operand - a consuming operand if there is one; otherwise a potentially
     *         consuming operand; otherwise null. The caller distinguishes the two cases by checking the value of
     *         {@code getChildExpression().getSweep()}.
     */

    public static Operand getConsumingOperand(Expression exp) {
        Operand potentiallyConsuming = null;
        for (Operand o : exp.operands()) {
            Expression e = o.getChildExpression();
            PostureAndSweep ps = e.getPostureAndSweepIfKnown();
            // An operand whose posture and sweep are not yet known stops the search. The result is
            // then null, even if a later operand would be consuming.
            if (ps == null) {
                return null;
            } else if (ps.getSweep() == Sweep.CONSUMING) {
                return o;
            } else if (potentiallyConsuming == null && o.getUsage() == OperandUsage.TRANSMISSION && ps.getPosture() != Posture.GROUNDED) {
                potentiallyConsuming = o;
            } else if (potentiallyConsuming == null && o.getUsage() == OperandUsage.ABSORPTION && ps.getPosture().isIncremental()) {
                potentiallyConsuming = o;
            }
        }
        return potentiallyConsuming;
    }


    /**
     * Rewrite an expression of the form some $var in expr satisfies expr as
     * a filter expression. This converts
     * <pre>
     * some $x in SEQ satisfies P
     * </pre>
     * to
     * <pre>
     * exists(SEQ[boolean(.)])
     * </pre>
     * and
     * <pre>
     * every $x in SEQ satisfies P
     * </pre>
     * to
     * <pre>
     * empty(SEQ[not(.)])
     * </pre>
     * <p>
     * In both of the rewrites above, any internal appearance of $x is changed to ".".
     * The rewrite fails if $x is referenced within an operand that does not share the
     * focus of the satisfies expression.
     *
     * @param quant the quantified expression
     * @return the result of the rewrite if successful, or null if the method fails.
     * @throws net.sf.saxon.trans.XPathException
     *          if an optimization error occurs. This should be reported to the caller, rather than
     *          caught and ignored.
     */

    public static Expression rewriteQuantifiedExpressionAsFilterExpression(QuantifiedExpression quant)
            throws XPathException {
        // The quantified expression is left unchanged; only a copy of its action is rewritten.
        Expression select = quant.getSequence();
        // The action is copied because replaceVariableReferenceByDot rewrites operands in place.
        // If the rewrite returns null, the original action has not been modified.
        Expression test = quant.getAction().copy();
        RetainedStaticContext rsc = quant.getRetainedStaticContext();
        test = replaceVariableReferenceByDot(test, quant);
        if (test != null) {
            // operator 32 is "some"
            if (quant.getOperator() == 32) {
                Expression fn = SystemFunction.makeCall("boolean", rsc, test);
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunction.makeCall("exists", rsc, fe);
            } else {
                // "every": the result is true only if no item makes the action false. For example,
                // every $x in (1,2) satisfies $x > 0 becomes empty((1,2)[not(. > 0)]).
                Expression fn = SystemFunction.makeCall("not", rsc, test);
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunction.makeCall("empty", rsc, fe);
            }
        } else {
            return null;
        }
    }

    /**
     * Rewrite an expression of the form for $var in expr return expr as
     * a mapping expression
     *
     * @param forEx the for expression
     * @return the result of the rewrite if successful, or null if the method fails.
     */

    public static Expression rewriteForExpressionAsMappingExpression(ForExpression forEx) {
        Expression select = forEx.getSequence();
        // Copied for the same reason as in the quantified rewrite: references to the variable are
        // replaced in place.
        Expression step = forEx.getAction().copy();
        step = replaceVariableReferenceByDot(step, forEx);
        if (step != null) {
            // The for sequence becomes the focus of the step, so each former reference to the
            // variable now reads the context item.
            return new ForEach(select, step);
        } else {
            return null;
        }
    }

    /**
     * Replaces, in place, each reference to the binding's variable with "." and returns the same
     * expression. Recursion only descends through operands that share the focus, because only
     * there does "." denote the same item. Returns null if the variable is used anywhere the focus
     * changes.
     */
    private static Expression replaceVariableReferenceByDot(Expression test, Binding binding) {
        for (Operand operand : test.operands()) {
            if (operand.hasSameFocus()) {
                if (operand.getChildExpression() instanceof LocalVariableReference
                        && ((LocalVariableReference)operand.getChildExpression()).getBinding() == binding) {
                    operand.setChildExpression(new ContextItemExpression());
                } else if (replaceVariableReferenceByDot(operand.getChildExpression(), binding) == null) {
                    return null;
                }
            } else if (ExpressionTool.dependsOnVariable(operand.getChildExpression(), new Binding[]{binding})) {
                // for safety quit on finding a dependency on the variable in an operand where the focus is
                // not inherited; this covers cases such as the hypothetical action ($x!(.*.))[. > $x + 3]
                return null;
            }
        }
        return test;
    }

    /**
     * General streamability rules for a composite expression.
     *
     * @param target            the expression whose streamability is being assessed
     * @param operands          a list of the operands of this expression
     * @param allowExtensions   true if extension features are allowed
     * @param contextInfo       information about the context item in the outer expression
     * @param reasons           a list which if non-null will be populated with details as to
     *                          why the expression is or is not streamable
     * @return the posture and sweep of the expression
     */
    public static PostureAndSweep generalStreamabilityRules(
            /*@NotNull*/ Expression target, Iterable<Operand> operands,
            boolean allowExtensions,
            ContextItemStaticInfo contextInfo, List<String> reasons) {
        Operand potentiallyConsumingOperand = null;
        PostureAndSweep postureAndSweepOfPotentiallyConsumingOperand = null;
        Sweep widestInChoiceGroup = Sweep.MOTIONLESS;
        Set<Posture> choiceGroupPostures = new HashSet<Posture>();
        ContextItemStaticInfo newFocus = null;

        // First pass: determine the focus for operands that are evaluated with a new focus

        for (Operand o : operands) {
            if (o.setsNewFocus()) {
                o.getChildExpression().getStreamability(allowExtensions, contextInfo, reasons);
                newFocus = new ContextItemStaticInfo(o.getChildExpression().getItemType(), false, o.getChildExpression());
            }
        }

        boolean foundOperand = false;
        for (Operand o : operands) {
            foundOperand = true;
            ItemType t = o.getChildExpression().getItemType();
            OperandUsage usage = o.getUsage();
            // An operand that neither shares the outer focus nor follows a focus-setting operand
            // gets a null focus.
            ContextItemStaticInfo focusInfo = o.hasSameFocus() ? contextInfo : newFocus;
            PostureAndSweep ps = o.getChildExpression().getStreamability(allowExtensions, focusInfo, reasons);
            Posture p = ps.getPosture();
            Sweep s = ps.getSweep();

            // A free-ranging sweep or roaming posture in any operand makes the whole expression
            // roaming and free-ranging, through the return below.
            if (s == Sweep.FREE_RANGING || p == Posture.ROAMING) {
                s = Sweep.FREE_RANGING;

            } else if (p != Posture.GROUNDED) {
                // Absorbing a node that cannot have children reads only that node, so it is
                // treated as inspection. Example: the string value of an attribute.
                if (usage == OperandUsage.ABSORPTION && isChildlessNodeKind(t)) {
                    usage = OperandUsage.INSPECTION;
                }

                if (usage == OperandUsage.NAVIGATION) {
                    if (reasons != null) {
                        reasons.add(describeOperand(target, o) +
                                             " selects streamed nodes in a context that allows arbitrary navigation " +
                                             "(line " + o.getChildExpression().getLocation().getLineNumber() + ")");
                    }
                    s = Sweep.FREE_RANGING;

                } else if (usage == OperandUsage.ABSORPTION) {
                    // Absorption needs the whole subtree. This is impossible from climbing posture
                    // and from crawling posture (whose nodes may be nested), and consumes the stream
                    // from striding posture.
                    if (p == Posture.CLIMBING || p == Posture.CRAWLING) {
                        if (reasons != null) {
                            reasons.add(describeOperand(target, o) +
                                                 " reads the string value or typed value of a node in " +
                                                 p.toString().toLowerCase() + " posture " +
                                                 "(line " + o.getChildExpression().getLocation().getLineNumber() + ")");
                        }
                        s = Sweep.FREE_RANGING;
                    } else if (p == Posture.STRIDING) {
                        s = Sweep.CONSUMING;
                    }
                }
            }

            if (s == Sweep.FREE_RANGING) {
                return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
            }

            // To be consuming or potentially consuming, the expression must either have consuming sweep,
            // or be in transmission mode and a non-grounded posture.

            else if (s == Sweep.CONSUMING || (usage == OperandUsage.TRANSMISSION && p != Posture.GROUNDED)) {
                if (potentiallyConsumingOperand != null) {
                    if (reasons != null) {
                        Expression e0 = potentiallyConsumingOperand.getChildExpression();
                        Expression e1 = o.getChildExpression();
                        int line0 = e0.getLocation().getLineNumber();
                        int line1 = e1.getLocation().getLineNumber();
                        String suffix;
                        if (line0 == line1) {
                            suffix = "{" + e0.toShortString() + "} and {" +
                                    e1.toShortString() + "}, both on line " + line0;
                        } else {
                            suffix = "{" + e0.toShortString() + "} on line " + line0 +
                                    ", and {" + e1.toShortString() + "} on line " + line1;
                        }
                        // The message speaks of "consuming" only when both operands have consuming
                        // sweep.
                        if (s == Sweep.CONSUMING &&
                                potentiallyConsumingOperand.getChildExpression().getSweep() == Sweep.CONSUMING) {
                            reasons.add("There is more than one consuming operand: " + suffix);
                        } else {
                            reasons.add("There is more than one potentially consuming operand: " + suffix);
                        }
                    }
                    return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
                }
                // Operands in a choice group are alternative branches, so several of them may
                // consume. Their sweeps are widened and their postures combined instead of being
                // counted as rivals.
                if (o.isInChoiceGroup()) {
                    widestInChoiceGroup = Sweep.wider(widestInChoiceGroup, s);
                    choiceGroupPostures.add(p);
                } else {
                    // A consuming operand outside the choice group that follows consuming
                    // choice-group operands is rejected. Operand order therefore matters here.
                    if (!choiceGroupPostures.isEmpty()) {
                        // we've already seen an operand in a choice group
                        if (reasons != null) {
                            reasons.add("There is a consuming operand in a test condition (line " +
                                                 o.getChildExpression().getLocation().getLineNumber() +
                                                 "), and another in a previous conditional branch");
                        }
                        return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
                    }
                    potentiallyConsumingOperand = o;
                    postureAndSweepOfPotentiallyConsumingOperand = ps;
                    // continue to check that the others are all OK too
                }
            }
        }

        // An expression with no operands is grounded and motionless.
        if (!foundOperand) {
            // this expression is streamable and has no streamable operands
            return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
        }

        // When any choice-group operand was consuming, the combined branch result is returned, and
        // no later operand check is made.
        if (!choiceGroupPostures.isEmpty()) {
            return new PostureAndSweep(Posture.combinedPosture(choiceGroupPostures), widestInChoiceGroup);
        }

        // it isn't FREE_RANGING, so the only remaining sweep values are CONSUMING and MOTIONLESS

        if (potentiallyConsumingOperand != null) {

            // A consuming operand cannot be read again on each iteration, because the streamed
            // input passes only once.
            if (potentiallyConsumingOperand.isEvaluatedRepeatedly()) {
                // can't do this in a loop
                if (reasons != null) {
                    reasons.add("A consuming operand is evaluated repeatedly");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            OperandUsage u = potentiallyConsumingOperand.getUsage();
            // The operand's nodes are not passed on, so the result is grounded while the sweep
            // stays consuming.
            if (u == OperandUsage.ABSORPTION || u == OperandUsage.INSPECTION) {
                // an example of a consuming expression in a non-consuming context is
                // f(/a/b/c[1]), where the outer expression is grounded in a function call rather than
                // an apply-templates
                return new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
            } else {
                // A transmitted operand passes its posture and sweep through unchanged.
                return postureAndSweepOfPotentiallyConsumingOperand;
            }
        } else {
            return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
        }

    }

    /**
     * Generate a name for an operand for display in error messages
     * @param target the parent expression
     * @param o the operand expression
     * @return a descriptive name
     */

    private static String describeOperand(Expression target, Operand o) {
        // A context-item operand of a let variable whose local name starts with "current" is
        // reported as the current() function.
        if (o.getChildExpression() instanceof ContextItemExpression && target instanceof LetExpression &&
                ((LetExpression)target).getVariableQName().getLocalPart().startsWith("current")) {
            return "The current() function";
        } else {
            return "Operand " + o.getChildExpression().toShortString() + " of " + target.toShortString();
        }
    }

    /**
     * True only for node tests that cannot match document or element nodes. Any other item type
     * gives false.
     */
    public static boolean isChildlessNodeKind(ItemType type) {
        return type instanceof NodeTest && !type.getUType().overlaps(UType.PARENT_NODE_KINDS);
    }


}
