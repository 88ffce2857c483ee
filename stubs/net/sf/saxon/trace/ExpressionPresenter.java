// Stand-in for the host engine's class net.sf.saxon.trace.ExpressionPresenter: writes the export of expression trees
// as XML text, one element an expression, the role of a child expression as its attribute "role".
package net.sf.saxon.trace;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;

public class ExpressionPresenter {

    private final NamePool namePool;
    private final StringBuilder out = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<String>();
    private boolean startTagOpen;
    private String childRole;
    private String defaultNamespace;

    public ExpressionPresenter() {
        this(new NamePool());
    }

    /** A presenter that writes names out through the configuration's name pool. */
    public ExpressionPresenter(Configuration config) {
        this(config.getNamePool());
    }

    private ExpressionPresenter(NamePool namePool) {
        this.namePool = namePool;
    }

    public void setDefaultNamespace(String uri) {
        defaultNamespace = uri;
    }

    /** Declare a namespace on the element just started. */
    public void namespace(String prefix, String uri) {
        emitAttribute("xmlns:" + prefix, uri);
    }

    public void startElement(String name, Expression expr) {
        // The expression is ignored here; Saxon's presenter also writes the expression's location.
        startElement(name);
    }

    public void startElement(String name) {
        if (startTagOpen) {
            out.append('>');
        }
        out.append('<').append(name);
        startTagOpen = true;
        if (open.isEmpty() && defaultNamespace != null) {
            emitAttribute("xmlns", defaultNamespace);
        }
        open.push(name);
        if (childRole != null) {
            emitAttribute("role", childRole);
            childRole = null;
        }
    }

    public void emitAttribute(String name, String value) {
        out.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;")
                .replace("\"", "&quot;")).append('"');
    }

    public void emitAttribute(String name, StructuredQName value) {
        emitAttribute(name, value.getEQName());
    }

    /** The role of the next child expression in its parent. */
    public void setChildRole(String role) {
        childRole = role;
    }

    public void endElement() {
        String name = open.pop();
        out.append(startTagOpen ? "/>" : "</" + name + ">");
        startTagOpen = false;
    }

    public void startSubsidiaryElement(String name) {
        startElement(name);
    }

    public void endSubsidiaryElement() {
        endElement();
    }

    /** The export is complete; its text is {@link #toString()}. */
    public void close() {
    }

    public String toString() {
        return out.toString();
    }

    /** Names are written out through a pool; the presenter has a pool of its own. */
    public NamePool getNamePool() {
        return namePool;
    }
}
