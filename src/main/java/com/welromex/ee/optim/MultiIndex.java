/*
 * Answers equality lookups on a sequence. The first findItems call evaluates the key expression
 * once per item, records the key types and maps each comparable key to the ascending positions of
 * the items that have it. Each lookup then type-checks every value, gathers positions into a
 * sorted set and returns the items at those positions.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * An index over the items of an IndexedValue: for each item, the keys that one key expression gives with the item as
 * context item, and for each key the positions of the items that have it. It is built at the first lookup.
 */
public class MultiIndex {

    private final IndexedValue value;
    /**
     * Null until the first lookup; a non-null value is what marks the index as built.
     */
    private Map<AtomicMatchKey, List<Integer>> index;
    /**
     * The primitive types of all keys seen, used to reject lookup values that cannot be compared.
     */
    private Set<AtomicType> keyTypes;

    public MultiIndex(IndexedValue value) {
        this.value = value;
    }

    /**
     * The items whose keys equal one of the values, in the order of the indexed sequence
     *
     * @param use                   the key expression, evaluated with each item as context item
     * @param values                the values looked up
     * @param convertUntypedToOther whether an untyped value compares as a value of the keys' type
     * @param firstOnly             whether the first item found is enough
     * @param collator              the collation of string comparisons
     * @param context               the dynamic context
     * @throws XPathException XPTY0004 if a value looked up cannot be compared with the keys
     */
    public SequenceIterator findItems(Expression use, SequenceIterator values, boolean convertUntypedToOther,
                                      boolean firstOnly, StringCollator collator, XPathContext context) throws XPathException {
        synchronized (this) {
            // Only the first call builds the index, so its key expression fixes the index and the
            // expressions of later calls are not used.
            if (index == null) {
                build(use, collator, context);
            }
        }
        // A sorted set returns each item once and in sequence order: values (a, b), with a at [3]
        // and b at [1, 3], give positions 1 and 3.
        TreeSet<Integer> found = new TreeSet<Integer>();
        for (Item item; (item = values.next()) != null; ) {
            AtomicValue v = (AtomicValue) item;
            // Every key type is checked, so one incomparable key type raises XPTY0004 even when no
            // key of that type could match; an empty index has no types and finds nothing.
            for (AtomicType t : keyTypes) {
                if (!comparable(t, v.getPrimitiveType(), convertUntypedToOther)) {
                    throw new XPathException("Cannot compare " + t + " to " + v.getPrimitiveType(), "XPTY0004");
                }
            }
            // The lookup key is made the same way as in build, so equal values meet in the map.
            List<Integer> positions = index.get(v.getXPathComparable(false, collator, context.getImplicitTimezone()));
            if (positions != null) {
                found.addAll(positions);
                // Stops after the first value that matches, but keeps all positions of that value.
                if (firstOnly) {
                    break;
                }
            }
        }
        List<Item> items = new ArrayList<Item>();
        for (int p : found) {
            items.add(value.itemAt(p));
        }
        return new SequenceExtent(items).iterate();
    }

    private void build(Expression use, StringCollator collator, XPathContext context) throws XPathException {
        Map<AtomicMatchKey, List<Integer>> map = new HashMap<AtomicMatchKey, List<Integer>>();
        Set<AtomicType> types = new HashSet<AtomicType>();
        // A minor context keeps the per-item focus out of the caller's context.
        XPathContext c = context.newMinorContext();
        for (int i = 0; i < value.getLength(); i++) {
            // The focus position is 1-based, while the map stores the 0-based indexes that itemAt
            // takes.
            c.setCurrentIterator(new ManualIterator(value.itemAt(i), i + 1));
            SequenceIterator keys = use.iterate(c);
            for (Item key; (key = keys.next()) != null; ) {
                AtomicValue k = (AtomicValue) key;
                types.add(k.getPrimitiveType());
                List<Integer> positions = map.computeIfAbsent(k.getXPathComparable(false, collator, context.getImplicitTimezone()),
                        x -> new ArrayList<Integer>());
                // Positions only grow with i, so checking the last entry is enough to stop
                // duplicates: keys (x, x) for item 4 store [4], not [4, 4].
                if (positions.isEmpty() || positions.get(positions.size() - 1) != i) {
                    positions.add(i);
                }
            }
        }
        keyTypes = types;
        // Assigned last, after keyTypes, because a non-null index is what later calls take as
        // complete.
        index = map;
    }

    /** Values of two types compare when they are of one type, both numeric or both strings (untyped is a string). */
    private static boolean comparable(AtomicType t1, AtomicType t2, boolean convertUntypedToOther) {
        // For example, xs:string against xs:integer fails, while xs:untypedAtomic against either
        // passes when conversion is allowed.
        if (t1 == t2 || convertUntypedToOther && (t1 == BuiltInAtomicType.UNTYPED_ATOMIC || t2 == BuiltInAtomicType.UNTYPED_ATOMIC)) {
            return true;
        }
        return isString(t1) && isString(t2) || isNumeric(t1) && isNumeric(t2);
    }

    private static boolean isString(AtomicType t) {
        return t == BuiltInAtomicType.STRING || t == BuiltInAtomicType.UNTYPED_ATOMIC || t == BuiltInAtomicType.ANY_URI;
    }

    private static boolean isNumeric(AtomicType t) {
        return t == BuiltInAtomicType.INTEGER || t == BuiltInAtomicType.DECIMAL || t == BuiltInAtomicType.DOUBLE
                || t == BuiltInAtomicType.FLOAT;
    }
}
