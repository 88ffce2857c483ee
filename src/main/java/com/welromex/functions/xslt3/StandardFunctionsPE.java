/*
 * Registers a fixed set of XPath/XSLT functions with Saxon's StandardFunction table, each bound to
 * its implementing class. Every register call gives the function name, the class, the minimum and
 * maximum arity, the result item type, the result cardinality and two integer flags that are
 * passed through as written; each chained arg call then declares one parameter's index, item type,
 * cardinality and an optional fourth value. Parameters that must themselves be functions are typed
 * with a SpecificFunctionType held in the local ft, which is rebuilt just before each registration
 * that needs a different signature.
 */
package com.welromex.functions.xslt3;

import com.welromex.functions.hof.ApplyFn;
import com.welromex.functions.hof.FilterFn;
import com.welromex.functions.hof.FoldLeftFn;
import com.welromex.functions.hof.FoldRightFn;
import com.welromex.functions.hof.ForEachFn;
import com.welromex.functions.hof.ForEachPairFn;
import com.welromex.functions.hof.FunctionArity;
import com.welromex.functions.hof.FunctionLookup;
import com.welromex.functions.hof.FunctionName;
import com.welromex.functions.hof.RandomNumberGenerator;
import com.welromex.functions.hof.SortTwo;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.ContextItemAccessorFunction;
import net.sf.saxon.functions.LoadXqueryModule;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.json.SerializeJsonFn;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceType;

public class StandardFunctionsPE {
    /**
     * Static and stateless apart from the registry it fills, so every function is known by name
     * only after this has run; a second call registers every entry again.
     */
    public static void init() {

        // apply takes exactly two arguments: any single function item and a single array whose
        // members become that function's arguments.
        StandardFunction.register("apply", ApplyFn.class, 2, 2,
                                  AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 256, 512)
                .arg(0, AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ONE, null)
                .arg(1, ArrayItemType.ANY_ARRAY_TYPE, StaticProperty.ALLOWS_ONE, null);

        // ft describes a callback of one item returning one boolean, the predicate signature
        // filter requires.
        SpecificFunctionType ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN);
        // The fourth arg value StandardFunction.EMPTY is given for the input sequence, while the
        // predicate, which must be exactly one function, gets null there.
        StandardFunction.register("filter", FilterFn.class, 2, 2, AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 256, 513)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.EMPTY)
                .arg(1, ft, StaticProperty.ALLOWS_ONE, null);

        // ft is reassigned rather than edited, so filter keeps the predicate type it was
        // registered with; here the callback takes the accumulator sequence first and one item
        // second.
        ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM}, SequenceType.ANY_SEQUENCE);
        // fold-left has three mandatory parameters: the input sequence, the initial accumulator,
        // and the two-argument callback in ft.
        StandardFunction.register("fold-left", FoldLeftFn.class, 3, 3, AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 256, 512)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, ft, StaticProperty.ALLOWS_ONE, null);

        // For fold-right the callback order is reversed: one item first, then the accumulator
        // sequence.
        ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM, SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE);
        StandardFunction.register("fold-right", FoldRightFn.class, 3, 3, AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 256, 512)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, ft, StaticProperty.ALLOWS_ONE, null);



        // A one-item callback whose result may be any sequence, so for-each can map one item to
        // zero or many.
        ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.ANY_SEQUENCE);
        StandardFunction.register("for-each", ForEachFn.class, 2, 2, AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 256, 512)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.EMPTY)
                .arg(1, ft, StaticProperty.ALLOWS_ONE, null);

        // A callback taking one item from each of two input sequences, matching for-each-pair's
        // two sequence parameters.
        ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM, SequenceType.SINGLE_ITEM}, SequenceType.ANY_SEQUENCE);
        StandardFunction.register("for-each-pair", ForEachPairFn.class, 3, 3,  AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 256, 512)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.EMPTY)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.EMPTY)
                .arg(2, ft, StaticProperty.ALLOWS_ONE, null);



        // function-arity always yields exactly one xs:integer and accepts exactly one function
        // item.
        StandardFunction.register("function-arity", FunctionArity.class, 1, 1,
                                  BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ONE,
                                  256, 0)
                .arg(0, AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ONE, null);

        // The result cardinality is zero-or-one because the lookup by QName and integer arity may
        // find no function; the 572 flag differs from the other higher-order entries and is passed
        // through as given.
        StandardFunction.register("function-lookup", FunctionLookup.class, 2, 2, AnyFunctionType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_ONE, 256, 572)
                .arg(0, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ONE, null);

        // function-name may return the empty sequence, so its QName result is declared
        // zero-or-one.
        StandardFunction.register("function-name", FunctionName.class, 1, 1, BuiltInAtomicType.QNAME,
                                  StaticProperty.ALLOWS_ZERO_OR_ONE, 256, 0)
                .arg(0, AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ONE, null);

        // accumulator-before and accumulator-after share one signature: a single string argument
        // and any sequence as result; they differ only in the nested class registered.
        StandardFunction.register("accumulator-before", AccumulatorFn.AccumulatorBefore.class, 1, 1,
                                  AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 64, 516)
                  .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        StandardFunction.register("accumulator-after", AccumulatorFn.AccumulatorAfter.class, 1, 1,
                                  AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 64, 516)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        // Arity 0 to 1 with one declared parameter, so the argument may be omitted; its
        // cardinality code 33611776 is the same value used for snapshot#1.
        StandardFunction.register("copy-of", CopyOfFn.class, 0, 1, AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyItemType.getInstance(), 33611776, StandardFunction.EMPTY);

        // current-merge-group accepts zero or one string argument, while current-merge-key takes
        // none and returns a sequence of atomic values.
        StandardFunction.register("current-merge-group", CurrentMergeGroup.class, 0, 1, AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 64, 512)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        StandardFunction.register("current-merge-key", CurrentMergeKey.class, 0, 0, BuiltInAtomicType.ANY_ATOMIC,
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 64, 512);

        // current-output-uri has no parameters and its result is zero-or-one xs:anyURI, matching
        // CurrentOutputUri returning the empty sequence when no URI is set.
        StandardFunction.register("current-output-uri", CurrentOutputUri.class, 0, 0, BuiltInAtomicType.ANY_URI,
                                  StaticProperty.ALLOWS_ZERO_OR_ONE, 64, 512);

        // -- saxon-json

        StandardFunction.register("serialize-json", SerializeJsonFn.class, 1, 2,
                                               BuiltInAtomicType.STRING,
                                               StaticProperty.ALLOWS_ONE, 16, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ONE, null);

        // Both snapshot entries carry the arity after '#' in the registered name, matching the
        // arity bounds given in the same call; the zero-argument form is served by
        // ContextItemAccessorFunction rather than SnapshotFn.
        StandardFunction.register("snapshot#0", ContextItemAccessorFunction.class, 0, 0,
                                  AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE,
                                  16, 516);
        StandardFunction.register("snapshot#1", SnapshotFn.class, 1, 1, AnyNodeTest.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyItemType.getInstance(), 33611776, StandardFunction.EMPTY);

        // stream-available always returns one boolean, though its string argument may be empty.
        StandardFunction.register("stream-available", StreamAvailable.class, 1, 1, BuiltInAtomicType.BOOLEAN,
                StaticProperty.ALLOWS_ONE, 64, 512)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // load-xquery-module takes a module string and an optional options map that gets
        // StandardFunction.EMPTY as its fourth arg value, returning exactly one map.
        StandardFunction.register("load-xquery-module", LoadXqueryModule.class, 1, 2, MapType.ANY_MAP_TYPE,
                                  StaticProperty.ALLOWS_ONE, 256, 512)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null)
                .arg(1, MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ONE, StandardFunction.EMPTY);

        // The result type comes from RandomNumberGenerator itself, so its declared signature stays
        // with that class; the optional seed may be any atomic value or empty.
        StandardFunction.register("random-number-generator", RandomNumberGenerator.class, 0, 1,
                                  RandomNumberGenerator.RETURN_TYPE, StaticProperty.ALLOWS_ONE,
                                  256, 512)
                .arg(0, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // Ordering with extra parameter, an extracting function for the value to be sorted.
        ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.ATOMIC_SEQUENCE);
        // The key callback in ft maps each item to a sequence of atomic values, so sort#2 orders
        // by those extracted keys rather than by the items directly.
        StandardFunction.register("sort#2", SortTwo.class, 2, 2, AnyItemType.getInstance(),
                                  StaticProperty.ALLOWS_ZERO_OR_MORE, 256, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, ft, StaticProperty.ALLOWS_ONE, null);

    }
}
