// Stand-in for the host engine's interface net.sf.saxon.om.Item.
package net.sf.saxon.om;

public interface Item extends Sequence {

    String getStringValue();
}
