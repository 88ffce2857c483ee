/*
 * Adjunct for a local variable reference, keyed by its binding's slot number. Unification records
 * a source expression for the slot, and interpolation replaces the reference with a copy of it.
 */
package com.welromex.ee.expr;

import com.welromex.ee.optim.RewriteContext;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;

/**
 * Adjunct for Variable references
 */

public class VariableReferenceADJ extends ExpressionADJ {
    int slotNo;

    public VariableReferenceADJ(Expression e) {
        super(e);
        slotNo = ((LocalVariableReference) e).getBinding().getLocalSlotNumber();
    }

    @Override
    public Expression unify(ExpressionADJ source, RewriteContext rc) {
        // Only the first source seen for a slot is recorded; later calls leave the slot as it is
        // and still return this reference.
        if (rc.slots[slotNo] == null) {
            rc.slots[slotNo] = source.expr;
        }
        return expr;
    }

    @Override
    public Expression interpolateVariables(RewriteContext rc) {
        // The slot must already have been filled by unify; a copy is returned so each use gets its
        // own tree.
        return rc.slots[slotNo].copy();
    }
}
