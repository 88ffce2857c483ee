// Stand-in for the host engine's class net.sf.saxon.ma.arrays.ArrayItemType: the type array(*).
package net.sf.saxon.ma.arrays;

import net.sf.saxon.type.FunctionItemType;

public class ArrayItemType implements FunctionItemType {

    public static final ArrayItemType ANY_ARRAY_TYPE = new ArrayItemType();
}
