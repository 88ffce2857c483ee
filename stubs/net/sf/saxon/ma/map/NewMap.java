// Stand-in for the host engine's class net.sf.saxon.ma.map.NewMap: xsl:map, the entries of the maps that its content
// gives, merged into one map; a key given twice is the error XTDE3365.
package net.sf.saxon.ma.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class NewMap extends ExtensionFunctionCall {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        HashTrieMap result = new HashTrieMap(context);
        SequenceIterator maps = arguments[0].iterate();
        for (Item map; (map = maps.next()) != null; ) {
            for (KeyValuePair pair : (MapItem) map) {
                // Duplicates follow this stub's key rule, so an xs:double key and an equal
                // xs:integer key do not clash here, though XPath counts them as the same key.
                if (result.initialPut(pair.key, pair.value)) {
                    throw new XPathException("Duplicate key value in map: " + pair.key.getStringValue(), "XTDE3365");
                }
            }
        }
        return result;
    }
}
