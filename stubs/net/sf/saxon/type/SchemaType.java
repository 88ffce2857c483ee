// Stand-in for the host engine's interface net.sf.saxon.type.SchemaType.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;

public interface SchemaType {

    int getFingerprint();

    StructuredQName getStructuredQName();
}
