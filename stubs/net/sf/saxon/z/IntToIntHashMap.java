// Stand-in for the host engine's class net.sf.saxon.z.IntToIntHashMap.
package net.sf.saxon.z;

import java.util.HashMap;

public class IntToIntHashMap implements IntToIntMap {

    private final HashMap<Integer, Integer> map;

    public IntToIntHashMap(int capacity) {
        map = new HashMap<Integer, Integer>(capacity);
    }

    public void put(int key, int value) {
        map.put(key, value);
    }

    public int get(int key) {
        Integer value = map.get(key);
        // A missing key gives -1 here, while Saxon gives its default value, which is
        // Integer.MAX_VALUE unless it has been changed.
        return value == null ? -1 : value;
    }
}
