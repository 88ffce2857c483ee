// Stand-in for the host engine's interface net.sf.saxon.om.GroundedValue.
package net.sf.saxon.om;

public interface GroundedValue extends Sequence {

    Item itemAt(int n);

    int getLength();

    SequenceIterator iterate();
}
