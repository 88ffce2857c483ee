// Stand-in for the host engine's class net.sf.saxon.om.CodedName.
package net.sf.saxon.om;

public class CodedName implements NodeName {

    private final StructuredQName qName;

    public CodedName(int nameCode, NamePool pool) {
        // The name is resolved at once and the code is dropped, so hasFingerprint gives false
        // here, unlike the host's coded name.
        qName = pool.getStructuredQName(nameCode);
    }

    public String getPrefix() {
        return qName.getPrefix();
    }

    public String getURI() {
        return qName.getURI();
    }

    public String getLocalPart() {
        return qName.getLocalPart();
    }

    public String getDisplayName() {
        return qName.getDisplayName();
    }
}
