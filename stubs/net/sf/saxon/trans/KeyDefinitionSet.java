// Stand-in for the host engine's class net.sf.saxon.trans.KeyDefinitionSet: a key, as xsl:key declares it: its
// name, the nodes it matches and the use expression that gives each node's key values.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;

public class KeyDefinitionSet {

    private final StructuredQName keyName;
    private final NodeTest match;
    private final Expression use;

    public KeyDefinitionSet(StructuredQName keyName, NodeTest match, Expression use) {
        this.keyName = keyName;
        this.match = match;
        this.use = use;
    }

    public StructuredQName getKeyName() {
        return keyName;
    }

    public NodeTest getMatch() {
        return match;
    }

    public Expression getUse() {
        return use;
    }
}
