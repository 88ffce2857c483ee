// Stand-in for the host engine's interface net.sf.saxon.type.SchemaComponentVisitor.
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public interface SchemaComponentVisitor {

    void visitSchemaComponent(Object component) throws XPathException;
}
