// Stand-in for the host engine's class net.sf.saxon.ma.map.HashTrieMap: a map item from atomic keys to values, which
// as a function of one argument looks a key up. Keys that are numbers are equal by value; others by their string.
package net.sf.saxon.ma.map;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;

public class HashTrieMap extends AbstractFunction implements MapItem {

    private final Map<Object, AtomicValue> keys = new LinkedHashMap<Object, AtomicValue>();
    private final Map<Object, Sequence> values = new LinkedHashMap<Object, Sequence>();

    /**
     * Only xs:integer and xs:decimal keys are compared by value here, so the xs:double key 1.0e0
     * differs from the integer 1, and the boolean true and the string "true" become one key; XPath
     * treats the first pair as one key and the second pair as two.
     */
    private static Object keyOf(AtomicValue key) {
        if (key instanceof IntegerValue || key instanceof DecimalValue) {
            return new BigDecimal(key.getStringValue()).stripTrailingZeros();
        }
        return key.getStringValue();
    }

    public HashTrieMap() {
    }

    public HashTrieMap(XPathContext context) {
    }

    /** Add or replace an entry while the map is being built; true if the key was there already. */
    public boolean initialPut(AtomicValue key, Sequence value) {
        keys.put(keyOf(key), key);
        return values.put(keyOf(key), value) != null;
    }

    /** A new map: this one with the entry added. */
    public HashTrieMap addEntry(AtomicValue key, Sequence value) {
        HashTrieMap map = new HashTrieMap();
        for (KeyValuePair pair : this) {
            map.initialPut(pair.key, pair.value);
        }
        map.initialPut(key, value);
        return map;
    }

    public Iterator<KeyValuePair> iterator() {
        List<KeyValuePair> pairs = new ArrayList<KeyValuePair>();
        for (Map.Entry<Object, AtomicValue> e : keys.entrySet()) {
            pairs.add(new KeyValuePair(e.getValue(), values.get(e.getKey())));
        }
        return pairs.iterator();
    }

    /** The value for the key, or null if there is none. */
    public Sequence get(AtomicValue key) {
        return values.get(keyOf(key));
    }

    public int size() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public int getArity() {
        return 1;
    }

    /**
     * Gives function(*) here, whereas a map in the host reports a map type.
     */
    public FunctionItemType getFunctionItemType() {
        return AnyFunctionType.getInstance();
    }

    public StructuredQName getFunctionName() {
        return null;
    }

    public String getDescription() {
        return "map";
    }

    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        Sequence value = get((AtomicValue) args[0].iterate().next());
        return value == null ? new SequenceExtent(new ArrayList<Item>()) : value;
    }
}
