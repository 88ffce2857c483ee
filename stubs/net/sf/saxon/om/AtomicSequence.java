// Stand-in for the host engine's interface net.sf.saxon.om.AtomicSequence: a sequence of atomic values, such as a
// grouping key.
package net.sf.saxon.om;

public interface AtomicSequence extends GroundedValue {
}
