// Stand-in for the host engine's class net.sf.saxon.om.StructuredQName.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public class StructuredQName {

    private final String prefix;
    private final String uri;
    private final String localName;

    public StructuredQName(String prefix, String uri, String localName) {
        this.prefix = prefix == null ? "" : prefix;
        this.uri = uri == null ? "" : uri;
        this.localName = localName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    public String getLocalPart() {
        return localName;
    }

    public String getDisplayName() {
        return prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    public boolean hasURI(String uri) {
        return this.uri.equals(uri);
    }

    public String getClarkName() {
        return uri.isEmpty() ? localName : "{" + uri + "}" + localName;
    }

    public String getEQName() {
        return "Q{" + uri + "}" + localName;
    }

    public StructuredQName getStructuredQName() {
        return this;
    }

    /**
     * Makes a name from a lexical QName (prefix:local, or Q{uri}local where allowed), resolving the
     * prefix; an unprefixed name takes the default namespace only if useDefault is set.
     */
    public static StructuredQName fromLexicalQName(CharSequence lexicalName, boolean useDefault, boolean allowEQName,
                                                   NamespaceResolver resolver) throws XPathException {
        String name = lexicalName.toString().trim();
        if (allowEQName && name.startsWith("Q{") && name.indexOf('}') > 0) {
            int close = name.indexOf('}');
            return new StructuredQName("", name.substring(2, close), name.substring(close + 1));
        }
        int colon = name.indexOf(':');
        String prefix = colon < 0 ? "" : name.substring(0, colon);
        String local = name.substring(colon + 1);
        // Only the colons are checked here, and errors carry no error code; Saxon also rejects a
        // prefix or local part that is not a valid NCName, and its errors have codes.
        if (local.isEmpty() || local.indexOf(':') >= 0 || (colon == 0)) {
            throw new XPathException("Invalid QName " + name);
        }
        String uri = resolver.getURIForPrefix(prefix, useDefault);
        if (uri == null) {
            throw new XPathException("Namespace prefix " + prefix + " has not been declared");
        }
        return new StructuredQName(prefix, uri, local);
    }

    /** Makes a name from an EQName, Q{uri}local, or from a local name in no namespace. */
    public static StructuredQName fromEQName(CharSequence eqName) {
        String s = eqName.toString().trim();
        int close = s.indexOf('}');
        return s.startsWith("Q{") && close > 0 ? new StructuredQName("", s.substring(2, close), s.substring(close + 1))
                : new StructuredQName("", "", s);
    }

    public boolean equals(Object other) {
        return other instanceof StructuredQName && ((StructuredQName) other).localName.equals(localName)
                && ((StructuredQName) other).uri.equals(uri);
    }

    public int hashCode() {
        return uri.hashCode() * 31 + localName.hashCode();
    }

    public String toString() {
        return getDisplayName();
    }
}
