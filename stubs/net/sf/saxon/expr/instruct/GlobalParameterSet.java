// Stand-in for the host engine's class net.sf.saxon.expr.instruct.GlobalParameterSet: supplied parameter values.
package net.sf.saxon.expr.instruct;

import java.util.HashMap;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class GlobalParameterSet extends HashMap<StructuredQName, Sequence> {

    /** The value supplied for the parameter, or null; the stand-in converts no values. */
    public Sequence convertParameterValue(StructuredQName name, SequenceType requiredType, boolean convert,
                                          XPathContext context) {
        // Ignores requiredType and convert; Saxon converts a mistyped value or rejects it.
        return get(name);
    }
}
