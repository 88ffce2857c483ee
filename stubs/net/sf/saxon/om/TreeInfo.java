// Stand-in for the host engine's interface net.sf.saxon.om.TreeInfo.
package net.sf.saxon.om;

import net.sf.saxon.Configuration;

public interface TreeInfo {

    NodeInfo getRootNode();

    /** The configuration the tree was built under, or null. */
    default Configuration getConfiguration() {
        // This is null unless an implementation overrides it; in Saxon every tree reports the
        // configuration it was built under.
        return null;
    }
}
