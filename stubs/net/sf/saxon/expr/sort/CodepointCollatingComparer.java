// Stand-in for the host engine's class net.sf.saxon.expr.sort.CodepointCollatingComparer: compares string forms
// codepoint by codepoint.
package net.sf.saxon.expr.sort;

import net.sf.saxon.value.AtomicValue;

public class CodepointCollatingComparer implements AtomicComparer {

    private static final CodepointCollatingComparer INSTANCE = new CodepointCollatingComparer();

    public static CodepointCollatingComparer getInstance() {
        return INSTANCE;
    }

    public CodepointCollator getCollator() {
        return CodepointCollator.getInstance();
    }

    public boolean comparesEqual(AtomicValue a, AtomicValue b) {
        return a.getStringValue().equals(b.getStringValue());
    }

    public String save() {
        return "CCC";
    }
}
