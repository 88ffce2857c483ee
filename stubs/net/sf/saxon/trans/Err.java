// Stand-in for the host engine's class net.sf.saxon.trans.Err: wraps names and values for messages.
package net.sf.saxon.trans;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class Err {

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int VALUE = 4;

    /** An item as a message shows it. */
    public static String depict(Item item) {
        return item instanceof NodeInfo ? ((NodeInfo) item).getDisplayName() : wrap(item.getStringValue(), VALUE);
    }

    public static String wrap(CharSequence text, int kind) {
        switch (kind) {
            case ELEMENT: return "<" + text + ">";
            case ATTRIBUTE: return "@" + text;
            default: return "\"" + text + "\"";
        }
    }
}
