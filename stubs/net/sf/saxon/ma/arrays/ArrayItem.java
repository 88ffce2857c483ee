// Stand-in for the host engine's interface net.sf.saxon.ma.arrays.ArrayItem: an array, whose members are sequences.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;

public interface ArrayItem extends Function {

    /** The member at this position, counting from 0. */
    Sequence get(int index);

    int arrayLength();

    default boolean isEmpty() {
        return arrayLength() == 0;
    }
}
