// Stand-in for the host engine's class net.sf.saxon.ma.map.KeyValuePair: one entry of a map.
package net.sf.saxon.ma.map;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.AtomicValue;

public class KeyValuePair {

    public final AtomicValue key;
    public final Sequence value;

    public KeyValuePair(AtomicValue key, Sequence value) {
        this.key = key;
        this.value = value;
    }
}
