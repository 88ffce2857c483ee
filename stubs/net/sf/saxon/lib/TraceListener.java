// Stand-in for the host engine's interface net.sf.saxon.lib.TraceListener: told of each item that a template is applied to.
package net.sf.saxon.lib;

import net.sf.saxon.om.Item;

public interface TraceListener {

    void startCurrentItem(Item item);

    void endCurrentItem(Item item);
}
