// Stand-in for the host engine's interface net.sf.saxon.type.AtomicType.
package net.sf.saxon.type;

public interface AtomicType extends SimpleType, ItemType {
}
