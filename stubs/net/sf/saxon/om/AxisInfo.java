// Stand-in for the host engine's class net.sf.saxon.om.AxisInfo.
package net.sf.saxon.om;

public final class AxisInfo {

    public static final byte ANCESTOR = 0;
    public static final byte ANCESTOR_OR_SELF = 1;
    public static final byte ATTRIBUTE = 2;
    public static final byte CHILD = 3;
    public static final byte DESCENDANT = 4;
    public static final byte DESCENDANT_OR_SELF = 5;
    public static final byte NAMESPACE = 8;
    public static final byte PARENT = 9;
    public static final byte SELF = 12;

    /** For each axis: true if it stays within the subtree of the context node. */
    public static final boolean[] isSubtreeAxis = {false, false, true, true, true, true, false, false, true, false,
        false, false, true};

    public static final String[] axisName = {"ancestor", "ancestor-or-self", "attribute", "child", "descendant",
        "descendant-or-self", "following", "following-sibling", "namespace", "parent", "preceding",
        "preceding-sibling", "self"};
}
