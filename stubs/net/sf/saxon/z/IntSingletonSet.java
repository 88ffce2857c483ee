// Stand-in for the host engine's class net.sf.saxon.z.IntSingletonSet: a set of one int.
package net.sf.saxon.z;

public class IntSingletonSet implements IntSet {

    private final int value;

    public IntSingletonSet(int value) {
        this.value = value;
    }

    public boolean contains(int value) {
        return this.value == value;
    }
}
