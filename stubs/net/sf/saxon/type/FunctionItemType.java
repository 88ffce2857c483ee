// Stand-in for the host engine's interface net.sf.saxon.type.FunctionItemType.
package net.sf.saxon.type;

public interface FunctionItemType extends ItemType {
}
