package com.welromex.expr;

import java.util.Map;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.z.IntSet;

/**
 * The XQueryParser class is responsible for taking a query string
 * and converting it into an expression tree, in which all variable
 * names and function names have been resolved.
 */

public class XQueryParserPE extends XQueryParser {

    /**
     * Enclosing inline function scopes, shared by parseInlineFunction and findRangeVariable so a
     * variable not bound locally can be looked up in an outer function body.
     */
    private Stack<XPathParserPE.InlineFunctionDetails> inlineFunctionStack = new Stack<XPathParserPE.InlineFunctionDetails>();

    public XQueryParserPE(String queryVersion) {
        this.queryVersion = queryVersion;
        // Versions are matched by exact string equality; any version other than "3.0" or "3.1"
        // leaves both syntax flags as inherited.
        if (queryVersion.equals("3.0")) {
            allowXPath30Syntax = true;
        }
        // 3.1 sets both flags because 3.1 syntax includes all of 3.0.
        if (queryVersion.equals("3.1")) {
            allowXPath30Syntax = true;
            allowXPath31Syntax = true;
        }
    }

    /**
     * Create a new parser for the same grammar. Overridden for Saxon-PE
     */

    @SuppressWarnings("CloneDoesntCallSuperClone")
    public XQueryParser newParser() {
        // Only the version string carries over; the new parser starts with an empty inline
        // function stack.
        return new XQueryParserPE(queryVersion);
    }

    /**
     * Get the permitted function library. Overridden for Saxon-PE, because functions are permitted
     * depending on the XPath version, not the Query version
     *
     * @return a bit-significant integer indicating the permitted functions.
     */

    public int getPermittedFunctions() {
        // bit flags: 1 = XPath functions, 0x10 = XPath 3.0 functions, 0x80 = XPath 3.1 functions
        int allowed = 1;
        // Worked example: for "3.1" the result is 1 | 0x10 | 0x80 = 0x91; for "3.0" it is 0x11.
        if (allowXPath30Syntax) {
            allowed |= 0x10;
        }
        if (allowXPath31Syntax) {
            allowed |= 0x80;
        }
        return allowed;
    }

    /**
     * Test whether a namespace URI is reserved in the query language version being parsed.
     *
     * @param uri The namespace URI
     * @return true if the namespace is reserved
     */
    protected boolean isReservedInQuery(String uri) {
        if (queryVersion.equals("3.1")) {
            return NamespaceConstant.isReservedInQuery31(uri);
        } else if (queryVersion.equals("3.0")) {
            return NamespaceConstant.isReservedInQuery30(uri);
        } else {
            // Versions other than "3.0" and "3.1" use the base class rule.
            return super.isReservedInQuery(uri);
        }
    }

    /**
     * Parse a NamedFunctionRef with the "function" keyword already having been recognized
     *
     * @return the resulting expression
     * @throws net.sf.saxon.trans.XPathException
     *          if any error is encountered
     */

    protected Expression parseNamedFunctionReference() throws XPathException {
        // The version check runs before the feature check, so an earlier-version query reports the
        // version error first.
        checkLanguageVersion30();
        checkHofFeature();
        return XPathParserPE.parseNamedFunctionReference(this);
    }

    /**
     * Parse a type in XPath 3.0 function syntax
     *
     * @return the type
     * @throws net.sf.saxon.trans.XPathException
     *          if a static error occurs
     */

    public ItemType parseFunctionItemType() throws XPathException {
        checkLanguageVersion30();
        checkHofFeature();
        return XPathParserPE.parseFunctionItemType(this);
    }

    /**
     * Parse a function argument, which may be an ArgumentPlaceholder ("?")
     *
     * @return the argument expression, or null if the argument is a placeholder
     * @throws net.sf.saxon.trans.XPathException
     *          if a syntax error occurs
     */

    public Expression parseFunctionArgument() throws XPathException {
        // token 213 is "?", followed by 7 (",") or 204 (")")
        if (t.currentToken == 213) {
            // The version check applies to every "?" seen here, even one that proves not to be a
            // placeholder.
            checkLanguageVersion30();
            int next = t.peekAhead();
            if (next == 7 || next == 204) {
                // Consumes only the "?", leaving "," or ")" for the caller; the null return marks
                // the placeholder.
                nextToken();
                return null;
            }
        }
        // A "?" followed by any other token is parsed as an ordinary argument.
        return super.parseFunctionArgument();
    }

    /**
     * Parse a dynamic function call
     *
     * @param functionItem the expression that returns the function to be called
     * @return the function call expression
     * @throws net.sf.saxon.trans.XPathException
     *          if any error is encountered
     */

    protected Expression parseDynamicFunctionCall(Expression functionItem) throws XPathException {
        checkLanguageVersion30();
        checkHofFeature();
        return XPathParserPE.parseDynamicFunctionCall(functionItem, null, this);
    }

    /**
     * Parse an inline function (XQuery 3.0 syntax)
     *
     * @param annotations the annotations of the inline function
     * @return the resulting expression
     * @throws net.sf.saxon.trans.XPathException
     *          if any error is encountered
     */

    protected Expression parseInlineFunction(Map<StructuredQName, Annotation> annotations) throws XPathException {
        checkLanguageVersion30();
        checkHofFeature();
        // The same stack instance is passed on every call, so nested inline functions see their
        // enclosing scopes.
        return XPathParserPE.parseInlineFunction(this, inlineFunctionStack, annotations);
    }

    private void checkHofFeature() throws XPathException {
        env.getConfiguration().checkLicensedFeature(8, "higher-order functions", -1);
    }

    /**
     * Make a curried function
     *
     * @param offset       the offset of the expression in the query text
     * @param fnc          the function being called
     * @param staticArgs   the arguments supplied at the time the function is created, with placemarkers where absent
     * @param placeMarkers the list of positions containing place-markers
     * @return a function item whose implementation is a Closure that encapsulated the supplied arguments
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    protected Expression makeCurriedFunction(
            int offset, StructuredQName fnc, Expression[] staticArgs, IntSet placeMarkers)
            throws XPathException {
        checkHofFeature();
        return XPathParserPE.makeCurriedFunction(this, env, offset, fnc, staticArgs, placeMarkers);
    }

    /**
     * Parse an arrow postfix (XQuery language, XPath 3.1 feature)
     *
     * @param primary the expression to the left of the arrow
     * @return the resulting expression
     * @throws net.sf.saxon.trans.XPathException
     *          if any error is encountered
     */
    protected Expression parseArrowPostfix(Expression primary) throws XPathException {
        // Arrow syntax needs 3.1; unlike the higher-order entry points it has no feature check.
        checkLanguageVersion31();
        return XPathParserPE.parseArrowPostfix(primary, this);
    }

    /**
     * Override method in XQuery parser to look for a range variable in an outer context
     * within an inline function, if it is not found locally.
     *
     * @param varName the variable to be found
     * @return the binding of the variable
     */
    @Override
    protected LocalBinding findRangeVariable(StructuredQName varName) {
        // Local bindings take precedence; outer inline function scopes are searched only when this
        // returns null.
        LocalBinding v = super.findRangeVariable(varName);
        if (v != null) {
            return v;
        }
        return XPathParserPE.findOuterRangeVariable(varName, inlineFunctionStack, env);
    }


}
