/*
 * Reads a rewrite from configuration attributes and prepares it for unification; the protected
 * constructor lets a subclass reuse the same reading under another export name.
 */
package com.welromex.ee.pattern.preconditions;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;

/**
 * A rewrite read from the configuration: an expression that unifies with @pattern (its variables binding the parts
 * of the expression they stand for), and for which @when holds, is replaced by @to with those bindings.
 */
public class RewriteDefn extends UnifyingDefn {

    public RewriteDefn(Configuration config, Attributes atts) throws XPathException {
        this(config, atts, "rewrite");
    }

    protected RewriteDefn(Configuration config, Attributes atts, String exportName) throws XPathException {
        super(config, atts);
        // Set before the check below, because the error message names the element by it.
        this.exportName = exportName;
        setProperties(atts);
        // Both texts must be present before init and the parse of @to run.
        if (patternS == null || toS == null) {
            throw new XPathException(exportName + " must have @pattern,@to attributes");
        }
        init(false);
        toADJ = parse("to", toS);
    }
}
