// Stand-in for the host engine's class net.sf.saxon.query.XQueryParser. The host parses XQuery; the stand-in reads a
// prolog of "declare revalidation ...;" and "declare updating function" declarations and one Expr, and
// leaves every construct that the project's parsers do not take over to the host (refused here).
package net.sf.saxon.query;

import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class XQueryParser extends XPathParser {

    protected String queryVersion = "1.0";

    public XQueryParser newParser() {
        return new XQueryParser();
    }

    public int getPermittedFunctions() {
        return 1;
    }

    public Expression makeXQueryExpression(String query, QueryModule mainModule, Configuration config) throws XPathException {
        env = mainModule;
        t = new Tokenizer(query);
        nextToken();
        while (t.currentToken == Tokenizer.NAME && t.currentTokenValue.equals("declare")) {
            nextToken();
            if (t.currentTokenValue.equals("revalidation")) {
                parseRevalidationDeclaration();
            } else if (t.currentTokenValue.equals("updating")) {
                parseUpdatingFunctionDeclaration();
            } else {
                grumble("Unknown declaration: declare " + t.currentTokenValue);
            }
            expect(Tokenizer.SEMICOLON);
            nextToken();
        }
        Expression exp = parseExpression();
        if (t.currentToken != Tokenizer.EOF) {
            grumble("Unexpected \"" + t.currentTokenValue + "\" after the end of the expression");
        }
        exp.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XQUERY));
        exp.checkForUpdatingSubexpressions();
        return exp;
    }

    protected void parseRevalidationDeclaration() throws XPathException {
        grumble("declare revalidation requires XQuery Update");
    }

    protected void parseUpdatingFunctionDeclaration() throws XPathException {
        grumble("declare updating requires XQuery Update");
    }

    protected void parseFunctionDeclaration(Map<StructuredQName, Annotation> annotations) throws XPathException {
        grumble("Function declarations are parsed by the host engine");
    }

    public void checkStreamability(Expression exp, ContextItemStaticInfo contextInfo) throws XPathException {
    }

    protected boolean isReservedInQuery(String uri) {
        return uri.equals(NamespaceConstant.FN) || uri.equals(NamespaceConstant.XML)
                || uri.equals(NamespaceConstant.SCHEMA) || uri.equals(NamespaceConstant.SCHEMA_INSTANCE);
    }

    /** Turning a value into its string form is the host's rewrite; the stand-in keeps the expression. */
    public static Expression stringify(Expression exp, boolean noNodeIfEmpty, Configuration config) {
        return exp;
    }
}
