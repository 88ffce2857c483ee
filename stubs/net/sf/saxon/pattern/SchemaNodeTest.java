// Stand-in for the host engine's interface net.sf.saxon.pattern.SchemaNodeTest: a node test that names a schema
// declaration (schema-element, schema-attribute).
package net.sf.saxon.pattern;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntSet;

public interface SchemaNodeTest {

    boolean matches(TinyTree tree, int nodeNr);

    double getDefaultPriority();

    /** The node kind that matching nodes have (a Type constant). */
    int getPrimitiveType();

    /** The node kinds that may match, as bits 1 &lt;&lt; kind. */
    int getNodeKindMask();

    /** The fingerprints of the names that matching nodes may have. */
    IntSet getRequiredNodeNames();

    SchemaType getContentType();

    void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException;
}
