/*
 * Wraps each branch expression as an operand with the same focus as the fork. Processing runs the
 * branches in list order against one context, so their output appears in that order. copy builds a
 * new fork from deep copies of the branches.
 */
package com.welromex.xslt3.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.trans.XPathException;

/**
 * The XSLT 3.0 instruction xsl:fork: its branches, each a sequence constructor with the same focus, all read the
 * same input; the result is the results of the branches in their order. Unstreamed, the branches are evaluated one
 * after another; on streamed input its adjunct feeds them all from one pass.
 */
public class Fork extends Instruction {

    private final List<Operand> branches = new ArrayList<Operand>();

    public Fork(Expression[] branches) {
        for (Expression branch : branches) {
            this.branches.add(new Operand(this, branch, OperandRole.SAME_FOCUS_ACTION));
        }
    }

    /** The number of branches. */
    public int getSize() {
        return branches.size();
    }

    public Iterable<Operand> operands() {
        return branches;
    }

    /**
     * Each branch writes to the context's current output; returning null means no tail call is
     * left to run.
     */
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        for (Operand branch : branches) {
            branch.getChildExpression().process(context);
        }
        return null;
    }

    public Expression copy() {
        // Branches are copied so that the new fork's operands get expressions of their own.
        Expression[] copies = new Expression[branches.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = branches.get(i).getChildExpression().copy();
        }
        return new Fork(copies);
    }
}
