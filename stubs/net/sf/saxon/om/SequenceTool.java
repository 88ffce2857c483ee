// Stand-in for the host engine's class net.sf.saxon.om.SequenceTool.
package net.sf.saxon.om;

public final class SequenceTool {

    public static GroundedValue toGroundedValue(Item item) {
        return item;
    }
}
