// Stand-in for the host engine's interface net.sf.saxon.om.Sequence.
package net.sf.saxon.om;

public interface Sequence {
}
