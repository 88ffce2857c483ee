// Stand-in for the host engine's interface net.sf.saxon.z.IntToIntMap.
package net.sf.saxon.z;

public interface IntToIntMap {

    void put(int key, int value);

    /** The value for the key, or -1 where there is none. */
    int get(int key);
}
