// Stand-in for the host engine's class net.sf.saxon.expr.parser.ContextItemStaticInfo.
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;

public class ContextItemStaticInfo {

    public static final ContextItemStaticInfo DEFAULT = new ContextItemStaticInfo();

    private ContextItemStaticInfo() {
    }

    /** The stand-in checks no types: the static type of the context item is not kept. */
    public ContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
    }
}
