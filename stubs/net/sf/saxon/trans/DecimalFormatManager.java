// Stand-in for the host engine's class net.sf.saxon.trans.DecimalFormatManager: the decimal formats of a package.
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.StructuredQName;

public class DecimalFormatManager {

    private final DecimalSymbols defaultFormat = new DecimalSymbols();
    private final Map<StructuredQName, DecimalSymbols> named = new HashMap<StructuredQName, DecimalSymbols>();

    public DecimalSymbols getDefaultDecimalFormat() {
        return defaultFormat;
    }

    public Iterable<StructuredQName> getDecimalFormatNames() {
        return named.keySet();
    }

    public DecimalSymbols getNamedDecimalFormat(StructuredQName name) {
        return named.get(name);
    }
}
