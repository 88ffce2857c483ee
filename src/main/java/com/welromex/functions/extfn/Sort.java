/*
 * Sorts a sequence by keys and holds the helpers the other functions in this package share:
 * collecting a sequence into a list, atomizing an item, taking a function argument, computing keys
 * and comparing them. Keys are computed once per item before sorting, then normalized so that
 * untyped keys all compare alike. Positions are then sorted, so a key function runs once per item
 * rather than once per comparison.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * sort($items, $key?): the items in the order of their keys (the key function's result, or the item itself),
 * those with an empty key first, equal keys keeping their order
 */
public class Sort extends VendorFunction {

    public Sort() {
        super("sort", 1, SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Item> items = items(arguments[0]);
        // items and keys are parallel lists of equal length: index i pairs item i with its key.
        List<AtomicValue> keys = keys(context, items, arguments.length > 1 ? arguments[1] : null);
        // Sorting positions rather than items keeps each item tied to its key.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Empty keys sort before all others and tie with one another. List.sort is stable, so
        // equal keys keep their input order. Keys 2, (), 1, 2 give the second, third, first and
        // fourth items.
        order.sort((a, b) -> keys.get(a) == null ? (keys.get(b) == null ? 0 : -1)
                : keys.get(b) == null ? 1 : compare(keys.get(a), keys.get(b)));
        List<Item> sorted = new ArrayList<Item>();
        for (int i : order) {
            sorted.add(items.get(i));
        }
        return new SequenceExtent(sorted);
    }

    /**
     * Reads the whole sequence into a list; every function here works from such a list, so a lazy
     * input is fully evaluated first.
     */
    static List<Item> items(Sequence value) throws XPathException {
        List<Item> items = new ArrayList<Item>();
        SequenceIterator iter = value.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            items.add(item);
        }
        return items;
    }

    /** The typed value of an item: a node's string value is untyped; a function item has none. */
    static AtomicValue atomize(Item item) throws XPathException {
        // Null passes through as null, which marks an empty key.
        if (item == null || item instanceof AtomicValue) {
            return (AtomicValue) item;
        }
        if (item instanceof NodeInfo) {
            // A node's string value becomes an untyped atomic, whatever type annotation the node
            // may carry.
            return new UntypedAtomicValue(item.getStringValue());
        }
        throw new XPathException("A function item has no typed value", "FOTY0013");
    }

    /** The function item that the argument holds; XPTY0004 if it holds none. */
    static Function function(Sequence argument) throws XPathException {
        // Only the first item is checked. An empty argument gives null here, which fails the
        // instanceof test.
        Item item = argument.iterate().next();
        if (!(item instanceof Function)) {
            throw new XPathException("A function item is expected", "XPTY0004");
        }
        return (Function) item;
    }

    /**
     * The key of each item: the first atomic value of the key function's result, or of the item; null for none.
     * Untyped keys are numbers when every key is one, otherwise strings, so that all keys compare alike.
     */
    static List<AtomicValue> keys(XPathContext context, List<Item> items, Sequence keyFunction) throws XPathException {
        // With no key function, each item is its own key.
        Function f = keyFunction == null ? null : function(keyFunction);
        List<AtomicValue> keys = new ArrayList<AtomicValue>();
        for (Item item : items) {
            // Only the first item of the key function's result counts, and a result of () gives a
            // null key.
            keys.add(atomize(f == null ? item : f.call(context, new Sequence[]{item}).iterate().next()));
        }
        // If any key is not number-like, every untyped key becomes a string. With untyped "10" and
        // "9" plus a string key, "10" then sorts before "9" as text. When all keys are
        // number-like, they stay untyped and compare as numbers, putting 9 first.
        if (keys.stream().anyMatch(k -> k != null && number(k) == null)) {
            keys.replaceAll(k -> k instanceof UntypedAtomicValue ? new StringValue(k.getStringValue()) : k);
        }
        return keys;
    }

    /** A number for an integer, a decimal, or an untyped value that reads as one; else null. */
    static Double number(AtomicValue v) {
        // Strings never count as numbers, even when their text is numeric, such as the string "5".
        if (v instanceof IntegerValue || v instanceof DecimalValue || v instanceof UntypedAtomicValue) {
            try {
                // Surrounding whitespace is ignored, so an untyped " 42 " reads as 42.0.
                return Double.valueOf(v.getStringValue().trim());
            } catch (NumberFormatException e) {
                // Text that is not a number, such as untyped "abc", gives null, and the key is
                // then compared as text.
                return null;
            }
        }
        return null;
    }

    /** Two keys compare as numbers when both are numbers, otherwise as strings by code point. */
    static int compare(AtomicValue a, AtomicValue b) {
        Double x = number(a);
        Double y = number(b);
        // A mixed pair falls back to the string forms, so the integer 10 against "abc" compares
        // "10" with "abc" and comes first.
        return x != null && y != null ? Double.compare(x, y) : a.getStringValue().compareTo(b.getStringValue());
    }
}
