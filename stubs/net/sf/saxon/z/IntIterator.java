// Stand-in for the host engine's interface net.sf.saxon.z.IntIterator.
package net.sf.saxon.z;

public interface IntIterator {

    boolean hasNext();

    int next();
}
