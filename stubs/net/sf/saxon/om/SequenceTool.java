// Stand-in for the host engine's class net.sf.saxon.om.SequenceTool.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SequenceTool {

    /** The items of the iterator as a sequence (the stand-in reads them at once). */
    public static Sequence toLazySequence(SequenceIterator iterator) throws XPathException {
        return new SequenceExtent(iterator);
    }

    /** The sequence with all its items read. */
    public static GroundedValue toGroundedValue(Sequence sequence) throws XPathException {
        return sequence instanceof GroundedValue ? (GroundedValue) sequence : new SequenceExtent(sequence.iterate());
    }
}
