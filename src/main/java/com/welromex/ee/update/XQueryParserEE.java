package com.welromex.ee.update;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.expr.XQueryParserPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;

/**
 * This class extends the XQuery parser with constructs defined in the XQuery Update specification
 */
public class XQueryParserEE extends XQueryParserPE {

    private boolean acceptUpdateSyntax = false;
    private boolean foundRevalidationDeclaration = false;

    /**
     * Create a query parser. The class is initialised with details of the XQuery version in use.
     * @param queryVersion "1.0" for XQuery 1.0, "3.0" for XQuery 3.0, or "3.1" for XQuery 3.1
     * @param updating true if XQuery Update syntax is accepted
     */

    public XQueryParserEE(String queryVersion, boolean updating) {
        super(queryVersion);
        // The version is stored here because newParser reads it to build subparsers.
        this.queryVersion = queryVersion;
        this.acceptUpdateSyntax = updating;
        // For versions other than "3.0" and "3.1", the language settings are left as the
        // superclass set them.
        if (queryVersion.equals("3.0")) {
            setLanguage(3, 30);
            allowXPath30Syntax = true;
        }
        if (queryVersion.equals("3.1")) {
            setLanguage(3, 31);
            allowXPath30Syntax = true;
            allowXPath31Syntax = true;
        }
    }

    /**
     * Create another QueryParser of the same class to be used as a subparser on the same Query
     */

    @Override
    public XQueryParser newParser() {
        // A subparser inherits both the version and the update flag, so nested parsing accepts the
        // same syntax. Its revalidation flag starts fresh.
        return new XQueryParserEE(this.queryVersion, acceptUpdateSyntax);
    }

    @Override
    public int getPermittedFunctions() {
        // These are bit flags combined with OR. The update-function bit is added only when update
        // syntax is accepted.
        int allowed = 1;
        if (allowXPath30Syntax) {
            allowed |= 0x10;
        }
        if (allowXPath31Syntax) {
            allowed |= 0x80;
        }
        if (acceptUpdateSyntax) {
            // update functions
            allowed |= 8;
        }
        return allowed;
    }

    /**
     * Parse a DeclareRevalidationDeclaration in an XQuery Update script.
     * <p>Syntax: <code>declare revalidation (strict | lax | skip)</code></p>
     * The "declare revalidation" keywords have already been read. We have peeked at the
     * next token, but not yet consumed it.
     */

    @Override
    protected void parseRevalidationDeclaration() throws XPathException {
        // The update check runs first, so a non-updating query fails there before the duplicate
        // test.
        checkXQueryUpdate();
        // The flag is per parser instance, so a second declaration in the same module is reported
        // as XUST0003.
        if (foundRevalidationDeclaration) {
            grumble("declare revalidation appears more than once", "XUST0003");
        }
        foundRevalidationDeclaration = true;
        nextToken();
        // name token
        expect(201);
        int val;
        if ("strict".equals(t.currentTokenValue)) {
            val = Validation.STRICT;
        } else if ("lax".equals(t.currentTokenValue)) {
            val = Validation.LAX;
        } else if ("skip".equals(t.currentTokenValue)) {
            val = Validation.SKIP;
        } else {
            grumble("revalidation mode must be 'strict', 'lax', or 'skip'");
            // val is still assigned so that the variable is definitely assigned if grumble
            // returns.
            val = Validation.SKIP;
        }
        ((QueryModule)env).setRevalidationMode(val);
        // This consumes the mode name that was checked above.
        nextToken();
    }

    /**
     * Parse an updating function declaration in an XQuery Update script.
     * <p>Syntax: <code>declare updating (function decl)</code></p>
     * The "declare updating" keywords have already been read. We have peeked at the
     * next token, which is "function", but not consumed it.
     */

    @Override
    protected void parseUpdatingFunctionDeclaration() throws XPathException {

        // The updating annotation is put into a fresh map before the declaration is parsed, so the
        // function is always marked updating.
        Map<StructuredQName, Annotation> annotations = new HashMap<StructuredQName, Annotation>();
        Annotation updating = new Annotation(Annotation.UPDATING);
        annotations.put(Annotation.UPDATING, updating);
        parseFunctionDeclaration(annotations);
    }


    /**
     * Parse an ExprSingle (XQuery: operators at the top level must be parenthesised)
     */

    @Override
    public Expression parseExprSingle() throws XPathException {
        // Update keywords are recognised only when update syntax is accepted. Otherwise the same
        // tokens go to the superclass parser.
        if (acceptUpdateSyntax) {
            switch (t.currentToken) {
                case 111: // insert
                    return UpdateParser.parseInsertExpression(this);
                case 112: // delete
                    return UpdateParser.parseDeleteExpression(this);
                case 113: // replace node
                    return UpdateParser.parseReplaceNodeExpression(this);
                case 114: // replace value
                    return UpdateParser.parseReplaceValueExpression(this);
                case 115: // rename
                    return UpdateParser.parseRenameExpression(this);
                case 219: // transform
                    return UpdateParser.parseTransformExpression(this);
                default:
                    return super.parseExprSingle();
            }
        } else {
            return super.parseExprSingle();
        }
    }

    /**
     * Check if updating is supported
     *
     * @throws XPathException if update syntax is not accepted
     */

    private void checkXQueryUpdate() throws XPathException {
        if (!acceptUpdateSyntax) {
            grumble("XQuery update syntax encountered in a non-updating query");
        }
    }

    /**
     * Perform streamability analysis on the parsed expression
     *
     * @param exp the expression to be analyzed
     * @param contextInfo static information about the context item
     * @throws net.sf.saxon.trans.XPathException if the query is found to be not streamable
     */

    @Override
    public void checkStreamability(Expression exp, ContextItemStaticInfo contextInfo) throws XPathException {
        List<String> reasons = new ArrayList<String>();
        PostureAndSweep ps = exp.getStreamability(true, contextInfo, reasons);
        // A free-ranging sweep or a roaming posture makes the expression non-streamable. Only the
        // first reason is added to the message.
        if (ps.getSweep() == Sweep.FREE_RANGING || ps.getPosture() == Posture.ROAMING){
            String message = "The expression is not streamable";
            if (!reasons.isEmpty()){
                message += ". " + reasons.get(0);
            }
            throw new XPathException(message, "XTSE3430");
        }
    }

}
