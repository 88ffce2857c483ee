// Stand-in for the host engine's class net.sf.saxon.type.TypeHierarchy.
package net.sf.saxon.type;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.SequenceType;

public class TypeHierarchy {

    /** Converting arguments to their declared types is the host's work; the stand-in passes them on as they are. */
    public Sequence applyFunctionConversionRules(Sequence value, SequenceType requiredType, RoleDiagnostic role, Location locator) {
        return value;
    }

    /** 0 same type, 1 the first subsumes the second, 2 the second subsumes the first, 4 disjoint. */
    public int relationship(ItemType t1, ItemType t2) {
        if (t1 == t2) {
            return 0;
        }
        if (t1 instanceof AnyItemType) {
            return 1;
        }
        // Any other pair counts as disjoint here, even node() against element(), which Saxon
        // reports as subsuming.
        return t2 instanceof AnyItemType ? 2 : 4;
    }
}
