// Stand-in for the host engine's class net.sf.saxon.z.IntHashMap: a map from int keys, in the order they were added.
package net.sf.saxon.z;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntHashMap<T> {

    /**
     * Keeps keys in insertion order, unlike Saxon's hash table, whose key order is unspecified.
     */
    private final Map<Integer, T> map = new LinkedHashMap<Integer, T>();

    public T get(int key) {
        return map.get(key);
    }

    public void put(int key, T value) {
        map.put(key, value);
    }

    public int size() {
        return map.size();
    }

    public IntIterator keyIterator() {
        Iterator<Integer> keys = map.keySet().iterator();
        return new IntIterator() {
            public boolean hasNext() {
                return keys.hasNext();
            }

            public int next() {
                return keys.next();
            }
        };
    }
}
