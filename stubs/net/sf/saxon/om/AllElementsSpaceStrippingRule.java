// Stand-in for the host engine's class net.sf.saxon.om.AllElementsSpaceStrippingRule.
package net.sf.saxon.om;

public class AllElementsSpaceStrippingRule implements SpaceStrippingRule {

    private static final AllElementsSpaceStrippingRule INSTANCE = new AllElementsSpaceStrippingRule();

    public static AllElementsSpaceStrippingRule getInstance() {
        return INSTANCE;
    }

    public boolean isSpacePreserving(NodeName name) {
        return false;
    }
}
