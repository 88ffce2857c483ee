// Stand-in for the host engine's interface net.sf.saxon.type.ComplexType.
package net.sf.saxon.type;

public interface ComplexType extends SchemaType {

    boolean isAbstract();

    boolean isSimpleContent();

    boolean isEmptyContent();

    boolean isAllContent();
}
