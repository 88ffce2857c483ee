/*
 * Reads an index definition, from SAX attributes or a property map, made of a pattern plus
 * index.expr and index.value XPath strings. Each constructor sets the export name and properties
 * and then calls init, which requires all three strings and parses the two expressions into
 * adjuncts. unifyIndex unifies a rule's template pattern with the definition's pattern, and for
 * each binding that passes the when check it substitutes the bound variables into both
 * expressions, type-checks them and collects expression/value pairs.
 */
package com.welromex.ee.pattern.preconditions;

import com.welromex.ee.expr.ExpressionADJ;
import com.welromex.ee.optim.RewriteContext;
import com.welromex.ee.pattern.PatternADJ;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;

public class IndexDefn extends UnifyingDefn {
    protected String exprS;
    public ExpressionADJ indexExprADJ;
    protected String valueS;
    public ExpressionADJ indexValueADJ;

    public IndexDefn(Configuration config, Attributes atts) throws XPathException {
        super(config, atts);
        // Set before init runs, so init's error message and export use the element name "index".
        exportName = "index";
        setProperties(atts);
        init();
    }

    public IndexDefn(Configuration config, Map<String, String> props) throws XPathException {
        super(config);
        exportName = "index";
        setProperties(props);
        init();
    }

    public void init() throws XPathException {
        // An empty attribute counts as missing too, because setProperty ignores empty values and
        // leaves the field null.
        if (patternS == null || exprS == null || valueS == null) {
            throw new XPathException(exportName + " must have @pattern,@index.expr,@index.value attributes");
        }
        super.init(true);

        indexExprADJ = parse("index.expr", exprS, ExpressionADJ.ci);
        indexValueADJ = parse("index.value", valueS, ExpressionADJ.ci);
    }

    @Override
    public void setProperty(String name, String value) throws XPathException {
        // The superclass records the properties it handles first; this method then picks up the
        // two index strings.
        super.setProperty(name, value);
        try {
            if ("index.expr".equals(name)) {
                if (value.length() > 0) {
                    exprS = value;
                }
            }
            if ("index.value".equals(name)) {
                if (value.length() > 0) {
                    valueS = value;
                }
            }

        } catch (IllegalArgumentException e) {
            propertyError(name, value, e);
        }

    }

    /**
     * Do unification given a template pattern.  Use context, when and interpolation to create resulting index.
     *
     * @param p pattern (template pattern in the proposed rule)
     * @return a set of indexes
     */
    public Set<Indexation> unifyIndex(PatternADJ p) {
        Set<Indexation> result = new HashSet<Indexation>();
        // Slots are allocated on the shared context before unifyingBindings fills in bindings.
        context.allocateSlots();
        Set<RewriteContext> rc = p.unifyingBindings(patternADJ, context);
        // A null result means the patterns do not unify and is passed on as null; an empty set
        // means they unified but no binding passed the when check or type-checking.
        if (rc != null) {
            for (RewriteContext r : rc) {
                if (checkWhen(r)) {
                    Expression boundExpr = indexExprADJ.interpolateVariables(r);
                    Expression boundValue = indexValueADJ.interpolateVariables(r);
                    // A type-check failure is printed, and the pair is not added.
                    try {
                        boundExpr = boundExpr.typeCheck(ev, ExpressionADJ.ci);
                        boundValue = boundValue.typeCheck(ev, ExpressionADJ.ci);
                    } catch (XPathException ex) {
                        ex.printStackTrace();
                        continue;
                    }
                    // Indexation does not override equals, so the set never merges two pairs, even
                    // identical ones.
                    result.add(new Indexation(boundExpr, boundValue));
                }
            }
            return result;
        } else {
            return null;
        }
    }

    @Override
    public void export(ExpressionPresenter out) {
        out.startElement(exportName);
        if (patternADJ != null) {
            patternADJ.export(out);
        }
        indexExprADJ.export(out);
        indexValueADJ.export(out);
        out.endElement();
    }

    @Override
    public void writeAttributes(XMLStreamWriter out) throws XMLStreamException {
        super.writeAttributes(out);
        // Writes the source strings given in the properties, not the parsed expressions.
        out.writeAttribute("index.expr", exprS);
        out.writeAttribute("index.value", valueS);
    }

    /**
     * Holds one bound index expression and the bound value expression it is compared with.
     */
    public static class Indexation {
        public Indexation(Expression expr, Expression value) {
            this.expr = expr;
            this.value = value;
        }

        public Expression expr;
        public Expression value;
    }
}
