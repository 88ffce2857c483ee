// Stand-in for the host engine's class net.sf.saxon.style.StyleNodeFactory: makes the element nodes of a stylesheet
// tree; an element in the XSLT namespace is made by makeXSLElement, by its fingerprint. The stand-in has no
// classes of its own for the host's XSLT elements: they, and literal result elements, are plain elements.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.NodeImpl;

public class StyleNodeFactory implements NodeFactory {

    public static final String XSLT = "http://www.w3.org/1999/XSL/Transform";

    protected final Compilation compilation;

    public StyleNodeFactory(Configuration config, Compilation compilation) {
        this.compilation = compilation;
    }

    public ElementImpl makeElementNode(NodeInfo parent, NodeName elemName, Location location) {
        if (!elemName.getURI().equals(XSLT)) {
            return new ElementImpl();
        }
        String local = elemName.getLocalPart();
        if (local.equals("package") || local.equals("stylesheet") || local.equals("transform")) {
            return new XSLPackage();
        }
        StyleElement e = makeXSLElement(StandardNames.getFingerprint(XSLT, local), (NodeImpl) parent);
        return e == null ? new ElementImpl() : e;
    }

    /** The element of the host's for the fingerprint: the stand-in has none. */
    protected StyleElement makeXSLElement(int fingerprint, NodeImpl parent) {
        return null;
    }

    public int getXsltProcessorVersion() {
        return compilation.getXsltVersion();
    }

    public PrincipalStylesheetModule newPrincipalModule(XSLPackage node) throws XPathException {
        return new PrincipalStylesheetModule(node);
    }
}
