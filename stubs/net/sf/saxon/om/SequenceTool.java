// Stand-in for the host engine's class net.sf.saxon.om.SequenceTool.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SequenceTool {

    /** The items of the iterator as a sequence (the stand-in reads them at once). */
    public static Sequence toLazySequence(SequenceIterator iterator) throws XPathException {
        return new SequenceExtent(iterator);
    }

    /** The string values of the items, separated by spaces. */
    public static String getStringValue(Sequence sequence) throws XPathException {
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = sequence.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    /** The sequence with all its items read. */
    public static GroundedValue toGroundedValue(Sequence sequence) throws XPathException {
        return sequence instanceof GroundedValue ? (GroundedValue) sequence : new SequenceExtent(sequence.iterate());
    }
}
