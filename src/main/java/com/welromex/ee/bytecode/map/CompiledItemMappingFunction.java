package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.ItemMappingFunction;

/**
 * The base of the item mapping functions generated as byte code; the generated class implements mapItem.
 */
public abstract class CompiledItemMappingFunction implements ItemMappingFunction {
}
