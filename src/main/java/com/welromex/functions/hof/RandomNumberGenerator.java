/*
 * Implements random-number-generator(): derives a long seed from the argument or the controller
 * and builds a map from one java.util.Random seeded with it. The number, the seed for the next
 * generator and the seed for permutations are drawn in that fixed order. The same seed therefore
 * always gives the same map contents.
 */
package com.welromex.functions.hof;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * The function random-number-generator(): a map holding a random number from 0 to 1 ("number"), a function of no
 * arguments giving the next generator ("next"), and a function giving a random permutation of a sequence
 * ("permute"). The same seed gives the same numbers and permutations; without one, the seed is that of the
 * transformation, so calls within it agree.
 */
public class RandomNumberGenerator extends SystemFunction {

    public static final ItemType RETURN_TYPE = MapType.ANY_MAP_TYPE;

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // With no argument, or an empty one, the seed is null and comes from the controller's
        // identity hash. That hash is the same for every call within one transformation.
        Item seed = arguments.length == 0 ? null : arguments[0].head();
        // An argument seed is reduced to the hash of its string value. Values with the same string
        // value, for example the integer 5 and the string "5", therefore give the same generator.
        return generator(seed == null ? System.identityHashCode(context.getController()) : seed.getStringValue().hashCode());
    }

    private static HashTrieMap generator(long seed) {
        Random random = new Random(seed);
        // Reordering these three draws would change every number and permutation that a given seed
        // produces.
        double number = random.nextDouble();
        long nextSeed = random.nextLong();
        long permuteSeed = random.nextLong();
        HashTrieMap map = new HashTrieMap();
        map.initialPut(new StringValue("number"), new DoubleValue(number));
        map.initialPut(new StringValue("next"), new CallableFunction(0, "random-number-generator next",
                (context, args) -> generator(nextSeed)));
        map.initialPut(new StringValue("permute"), new CallableFunction(1, "random-number-generator permute", (context, args) -> {
            List<Item> items = new ArrayList<Item>();
            SequenceIterator iter = args[0].iterate();
            for (Item item; (item = iter.next()) != null; ) {
                items.add(item);
            }
            // A fresh Random with the stored seed on every call means the same input is always
            // shuffled the same way.
            Collections.shuffle(items, new Random(permuteSeed));
            return new SequenceExtent(items);
        }));
        return map;
    }
}
