// Stand-in for the host engine's interface net.sf.saxon.om.Item: an item is also a sequence of one.
package net.sf.saxon.om;

import net.sf.saxon.tree.iter.UnfailingIterator;

public interface Item extends GroundedValue {

    String getStringValue();

    default CharSequence getStringValueCS() {
        return getStringValue();
    }

    default Item itemAt(int n) {
        return n == 0 ? this : null;
    }

    default int getLength() {
        return 1;
    }

    default UnfailingIterator iterate() {
        Item[] next = {this};
        return () -> {
            Item item = next[0];
            next[0] = null;
            return item;
        };
    }
}
