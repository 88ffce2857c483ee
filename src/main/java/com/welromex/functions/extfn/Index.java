/*
 * Builds an XDM map from keys to items. index() calls a key function on each item and files the
 * item under every atomized value it returns. group() assembles the map and is also used by
 * KeyMap. Keys and items travel as two parallel lists of equal length, so an item appears once for
 * each key it yields.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * index($items, $key): a map from each value that the key function gives for an item to the items that have
 * it, in their order
 */
public class Index extends VendorFunction {

    public Index() {
        super("index", 2, SequenceType.SINGLE_ITEM, SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Function key = Sort.function(arguments[1]);
        List<AtomicValue> keys = new ArrayList<AtomicValue>();
        List<Item> items = new ArrayList<Item>();
        for (Item item : Sort.items(arguments[0])) {
            // A function that returns several values files the item under each of them. One that
            // returns () leaves the item out of the map.
            SequenceIterator iter = key.call(context, new Sequence[]{item}).iterate();
            for (Item k; (k = iter.next()) != null; ) {
                // A node key is atomized to an untyped value, so nodes are keyed by their string
                // value.
                keys.add(Sort.atomize(k));
                items.add(item);
            }
        }
        return group(keys, items);
    }

    /** The map from each key to the items paired with it. */
    static HashTrieMap group(List<AtomicValue> keys, List<Item> items) {
        HashTrieMap map = new HashTrieMap();
        for (int i = 0; i < keys.size(); i++) {
            // The existing entry is copied into a new list and extended, so each key's items keep
            // their input order. For keys a, b, a, the entry for a ends up holding the first and
            // third items.
            SequenceExtent old = (SequenceExtent) map.get(keys.get(i));
            List<Item> list = new ArrayList<Item>();
            for (int j = 0; old != null && j < old.getLength(); j++) {
                list.add(old.itemAt(j));
            }
            list.add(items.get(i));
            // initialPut writes into this map and overwrites the entry for this key with the
            // longer list.
            map.initialPut(keys.get(i), new SequenceExtent(list));
        }
        return map;
    }
}
