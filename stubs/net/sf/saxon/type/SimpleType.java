// Stand-in for the host engine's interface net.sf.saxon.type.SimpleType.
package net.sf.saxon.type;

public interface SimpleType extends SchemaType {
}
