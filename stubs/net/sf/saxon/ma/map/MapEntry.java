// Stand-in for the host engine's class net.sf.saxon.ma.map.MapEntry: map:entry($key, $value) (xsl:map-entry), a map of one
// entry.
package net.sf.saxon.ma.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class MapEntry extends ExtensionFunctionCall {

    public static final StructuredQName FUNCTION_NAME = new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "entry");

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        HashTrieMap map = new HashTrieMap(context);
        map.initialPut((AtomicValue) arguments[0].head(), new SequenceExtent(arguments[1].iterate()));
        return map;
    }
}
