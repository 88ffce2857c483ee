// Stand-in for the host engine's class net.sf.saxon.value.EmptySequence: the empty sequence.
package net.sf.saxon.value;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.UnfailingIterator;

public final class EmptySequence implements GroundedValue {

    private static final EmptySequence INSTANCE = new EmptySequence();

    public static EmptySequence getInstance() {
        return INSTANCE;
    }

    public Item itemAt(int n) {
        return null;
    }

    public int getLength() {
        return 0;
    }

    public UnfailingIterator iterate() {
        return () -> null;
    }
}
