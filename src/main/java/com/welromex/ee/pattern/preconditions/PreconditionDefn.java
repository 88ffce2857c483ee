/*
 * Turns a configured rewrite into a precondition finder. Construction reuses the rewrite parsing
 * under the export name precondition. unify(PatternADJ) then searches the pattern's predicates for
 * one that the expression form of unify accepts.
 */
package com.welromex.ee.pattern.preconditions;

import com.welromex.ee.pattern.Adjunct;
import com.welromex.ee.pattern.PatternADJ;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;

/**
 * A precondition read from the configuration: a template pattern with a predicate that unifies with @pattern (and
 * for which @when holds) has the precondition @to, a condition that the pattern's matches all satisfy and that is
 * evaluated once per node for all the rules that share it.
 */
public class PreconditionDefn extends RewriteDefn {

    public PreconditionDefn(Configuration config, Attributes atts) throws XPathException {
        super(config, atts, "precondition");
    }

    /**
     * The precondition that this definition gives the pattern: @to under the bindings of the first predicate of the
     * pattern that unifies with @pattern; null if none does.
     */
    public Expression unify(PatternADJ p) {
        Pattern q = p.pattern;
        // Walks down through predicate and ancestor-qualified wrappers from the outermost inward;
        // the first pattern of any other kind ends the search with null.
        while (q instanceof PatternWithPredicate || q instanceof AncestorQualifiedPattern) {
            if (q instanceof PatternWithPredicate) {
                // The outer wrapper's predicate is tried before those it wraps, and the first
                // non-null result is returned.
                Expression u = unify(Adjunct.getExpressionAdjunct(((PatternWithPredicate) q).getPredicate()));
                if (u != null) {
                    return u;
                }
                q = ((PatternWithPredicate) q).getBasePattern();
            } else {
                // An ancestor qualification has no predicate of its own to try, so only its base
                // pattern is searched.
                q = ((AncestorQualifiedPattern) q).getBasePattern();
            }
        }
        return null;
    }
}
