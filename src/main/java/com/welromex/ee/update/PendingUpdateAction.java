/*
 * Base of every update primitive that a pending update list holds. Subclasses report the node they
 * change and the stage (1 to 5) at which they run, and they apply their change when the list
 * applies them in stage order. The base keeps the originating expression so that conflict errors
 * raised by the list can point to the source location.
 */
package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * One update primitive on a pending update list: what all the actions share.
 */
public abstract class PendingUpdateAction {

    /**
     * Null until setOriginator is called. While it is null, errors built by error() carry no
     * location.
     */
    private Expression originator;

    /**
     * Set the expression that created this action, for diagnostics
     */
    public void setOriginator(Expression originator) {
        this.originator = originator;
    }

    public Expression getOriginator() {
        return originator;
    }

    /**
     * Get the node that the action changes
     */
    public abstract NodeInfo getTargetNode();

    /**
     * Get the stage at which the action is applied (1 to 5), in the order of XQuery Update's
     * upd:applyUpdates: insertInto, insertAttributes, replaceValue and rename first; then the other
     * inserts; then replaceNode; then replaceElementContent; then delete
     */
    public abstract int getApplicationStage();

    /**
     * Apply the action to the tree
     */
    public abstract void apply() throws XPathException;

    /**
     * Make an error with the originator's location
     */
    protected XPathException error(String message, String code) {
        XPathException err = new XPathException(message, code);
        // Without an originator the error is still returned, only without a location.
        if (originator != null) {
            err.setLocation(originator.getLocation());
        }
        return err;
    }
}
