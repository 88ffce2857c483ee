// Stand-in for the host engine's class net.sf.saxon.trans.Mode: a named set of template rules.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

public abstract class Mode {

    public static final StructuredQName UNNAMED_MODE_NAME =
            new StructuredQName("xsl", "http://www.w3.org/1999/XSL/Transform", "unnamed");

    /** Recovery policies for a recoverable dynamic error such as an ambiguous rule match. */
    public static final int RECOVER_WITH_WARNINGS = 1;
    public static final int DO_NOT_RECOVER = 2;

    protected StructuredQName modeName;
    private boolean streamable;
    private int recoveryPolicy = RECOVER_WITH_WARNINGS;

    public Mode(StructuredQName modeName) {
        this.modeName = modeName;
    }

    public StructuredQName getStructuredQName() {
        return modeName;
    }

    public StructuredQName getModeName() {
        return modeName;
    }

    public boolean isDeclaredStreamable() {
        return streamable;
    }

    public void setStreamable(boolean streamable) {
        this.streamable = streamable;
    }

    public int getRecoveryPolicy() {
        return recoveryPolicy;
    }

    public void setRecoveryPolicy(int policy) {
        recoveryPolicy = policy;
    }

    /** Something done to each rule of a mode. */
    public interface RuleAction {
        void processRule(Rule r) throws XPathException;
    }

    /** Which rules a search may select. */
    public interface RuleFilter {
        boolean testRule(Rule r);
    }
}
