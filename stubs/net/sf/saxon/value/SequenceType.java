// Stand-in for the host engine's class net.sf.saxon.value.SequenceType: an item type with an occurrence indicator.
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;

public final class SequenceType {

    public static final SequenceType SINGLE_NODE = makeSequenceType(AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE);
    public static final SequenceType SINGLE_ITEM = makeSequenceType(AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE);
    public static final SequenceType SINGLE_BOOLEAN = makeSequenceType(BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
    public static final SequenceType ATOMIC_SEQUENCE = makeSequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType ANY_SEQUENCE = makeSequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType OPTIONAL_ITEM = makeSequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType SINGLE_STRING = makeSequenceType(BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
    public static final SequenceType OPTIONAL_STRING = makeSequenceType(BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType SINGLE_INTEGER = makeSequenceType(BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE);
    public static final SequenceType OPTIONAL_DATE_TIME = makeSequenceType(BuiltInAtomicType.DATE_TIME, StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType NON_EMPTY_SEQUENCE = makeSequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ONE_OR_MORE);
    public static final SequenceType OPTIONAL_NODE = makeSequenceType(AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType NODE_SEQUENCE = makeSequenceType(AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType SINGLE_ATOMIC = makeSequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE);

    private final ItemType primaryType;
    private final int cardinality;

    private SequenceType(ItemType primaryType, int cardinality) {
        this.primaryType = primaryType;
        this.cardinality = cardinality;
    }

    public static SequenceType makeSequenceType(ItemType primaryType, int cardinality) {
        return new SequenceType(primaryType, cardinality);
    }

    public ItemType getPrimaryType() {
        return primaryType;
    }

    public int getCardinality() {
        return cardinality;
    }
}
