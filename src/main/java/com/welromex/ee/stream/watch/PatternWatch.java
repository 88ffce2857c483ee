/*
 * Base for watches whose selection is held in a field, with the anchor node that the WatchManager
 * assigns when the watch is added.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.pattern.Pattern;

/**
 * A watch whose selection is a fixed pattern.
 */
public abstract class PatternWatch implements Watch {

    private Pattern selection;
    /**
     * Set by WatchManager.addWatch to the innermost open node, or null when the watch was added
     * before the document started.
     */
    private FleetingParentNode anchor;

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    public Pattern getSelection() {
        return selection;
    }

    public FleetingParentNode getAnchorNode() {
        return anchor;
    }

    public void setAnchorNode(FleetingParentNode anchor) {
        this.anchor = anchor;
    }
}
