// Stand-in for the host engine's class net.sf.saxon.functions.StandardFunction: the table of the standard functions,
// each entry giving the implementing class, the arities and the argument types.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

public abstract class StandardFunction {

    /** The result of a function whose argument is empty, when that alone decides it. */
    public static final Sequence EMPTY = EmptySequence.getInstance();

    private static final Map<String, Entry> functionTable = new HashMap<String, Entry>();

    /** One function of the table. */
    public static class Entry {
        public String name;
        public Class<?> implementationClass;
        public int minArity;
        public int maxArity;
        public ItemType itemType;
        public int cardinality;
        public List<SequenceType> argumentTypes = new ArrayList<SequenceType>();
        public List<Sequence> resultIfEmpty = new ArrayList<Sequence>();

        /** Declare argument a: its type, its cardinality, and the result when it is empty (or null). */
        public Entry arg(int a, ItemType type, int options, Sequence resultIfEmpty) {
            argumentTypes.add(a, SequenceType.makeSequenceType(type, options & StaticProperty.ALLOWS_ZERO_OR_MORE));
            this.resultIfEmpty.add(a, resultIfEmpty);
            return this;
        }
    }

    static {
        // the host functions that the stand-in table holds of its own
        register("concat", Concat.class, 2, Integer.MAX_VALUE, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        // Arity 2 only: the collation argument that Saxon accepts third is absent here, as are
        // most functions of the real table.
        register("contains", Contains.class, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        // All three arities go to Tokenize_3 here, the one-argument form included, which Saxon
        // gives to a class of its own.
        register("tokenize", Tokenize_3.class, 1, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null)
                .arg(2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        register("starts-with", StartsWith.class, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        register("ends-with", EndsWith.class, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        // Arity 3 only: the flags argument that Saxon accepts fourth is absent.
        register("replace", Replace.class, 3, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null)
                .arg(2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        // doc() runs on DocumentFn here, whereas Saxon's table gives doc() a class of its own and
        // keeps DocumentFn for XSLT's document().
        register("doc", DocumentFn.class, 1, 1, NodeKindTest.DOCUMENT, StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY);
        register("count", Count.class, 1, 1, BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        register("trace", Trace.class, 2, 2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        register("boolean", BooleanFn.class, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        register("not", NotFn.class, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        register("exists", Exists.class, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        register("empty", Empty.class, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);
    }

    /**
     * Add a function to the table. A name ending "#N" gives the entry for arity N alone, beside any of the plain name.
     */
    public static Entry register(String name, Class<?> implementationClass, int minArity, int maxArity,
                                 ItemType itemType, int cardinality, int applicability, int properties) {
        Entry e = new Entry();
        int hash = name.indexOf('#');
        e.name = hash < 0 ? name : name.substring(0, hash);
        e.implementationClass = implementationClass;
        e.minArity = minArity;
        e.maxArity = maxArity;
        e.itemType = itemType;
        e.cardinality = cardinality;
        // The applicability and properties arguments are dropped; Saxon's entry keeps them,
        // marking which languages may call the function and its special properties.
        functionTable.put(name, e);
        return e;
    }

    /** The entry for this local name and arity, or null if the table has none. */
    public static Entry getFunction(String name, int arity) {
        Entry e = functionTable.get(name + "#" + arity);
        if (e == null) {
            e = functionTable.get(name);
        }
        return e != null && arity >= e.minArity && arity <= e.maxArity ? e : null;
    }
}
