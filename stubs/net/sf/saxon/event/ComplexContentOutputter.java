// Stand-in for the host engine's class net.sf.saxon.event.ComplexContentOutputter: the receiver that checks the output of
// an instruction; the stand-in validates none, so the receiver is used as it is.
package net.sf.saxon.event;

import net.sf.saxon.lib.ParseOptions;

public class ComplexContentOutputter {

    public static SequenceReceiver makeComplexContentReceiver(SequenceReceiver receiver, ParseOptions options) {
        // No namespace fixup or check of attribute order is done either, though the host engine's
        // outputter does both.
        return receiver;
    }
}
