// Stand-in for the host engine's interface net.sf.saxon.om.SpaceStrippingRule.
package net.sf.saxon.om;

/**
 * Unlike Saxon's version, isSpacePreserving here returns a boolean from the name alone, and export
 * writes nothing.
 */
public interface SpaceStrippingRule {

    /** Whether whitespace-only text in an element of this name is to be kept. */
    boolean isSpacePreserving(NodeName name);

    /** The stand-in's rules are not exported. */
    default void export(net.sf.saxon.trace.ExpressionPresenter out) {
    }
}
