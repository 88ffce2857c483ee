// Stand-in for the host engine's interface net.sf.saxon.om.FocusIterator: an iterator that is a focus, knowing its
// current item and position.
package net.sf.saxon.om;

public interface FocusIterator extends SequenceIterator {

    Item current();

    int position();
}
