// Stand-in for the host engine's interface net.sf.saxon.z.IntSet.
package net.sf.saxon.z;

public interface IntSet {

    boolean contains(int value);
}
