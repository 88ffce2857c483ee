// Stand-in for the host engine's class net.sf.saxon.expr.parser.XPathParser. Parsing expression text is the host's
// work; the stand-in reads only the primary expressions that the project's parsers hand on to it: ".", "$name",
// a string literal, "()", each optionally followed by "/name" child steps.
package net.sf.saxon.expr.parser;

import java.util.Stack;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

public class XPathParser {

    protected Tokenizer t;
    protected StaticContext env;
    protected boolean allowXPath30Syntax;
    protected boolean allowXPath31Syntax;
    private final Stack<LocalBinding> rangeVariables = new Stack<LocalBinding>();

    public Tokenizer getTokenizer() {
        return t;
    }

    public StaticContext getStaticContext() {
        return env;
    }

    protected void setLanguage(int language, int version) {
        allowXPath30Syntax = version >= 30;
        allowXPath31Syntax = version >= 31;
    }

    public void nextToken() throws XPathException {
        t.next();
    }

    public void expect(int token) throws XPathException {
        if (t.currentToken != token) {
            grumble("Expected \"" + Token.tokens[token] + "\", found \"" + t.currentTokenValue + "\"");
        }
    }

    public void grumble(String message) throws XPathException {
        grumble(message, "XPST0003");
    }

    public void grumble(String message, String errorCode) throws XPathException {
        throw new XPathException(message, errorCode);
    }

    protected void checkLanguageVersion30() throws XPathException {
        if (!allowXPath30Syntax) {
            grumble("This construct requires XQuery 3.0 or later");
        }
    }

    protected void checkLanguageVersion31() throws XPathException {
        if (!allowXPath31Syntax) {
            grumble("This construct requires XQuery 3.1 or later");
        }
    }

    public void declareRangeVariable(LocalBinding binding) {
        rangeVariables.push(binding);
    }

    public void undeclareRangeVariable() {
        rangeVariables.pop();
    }

    protected LocalBinding findRangeVariable(StructuredQName varName) {
        for (int i = rangeVariables.size() - 1; i >= 0; i--) {
            if (rangeVariables.get(i).getVariableQName().equals(varName)) {
                return rangeVariables.get(i);
            }
        }
        return null;
    }

    public Expression parseFunctionArgument() throws XPathException {
        return parseExprSingle();
    }

    public Expression parseExprSingle() throws XPathException {
        Expression exp;
        switch (t.currentToken) {
            case Tokenizer.DOT:
                exp = new ContextItemExpression();
                break;
            case Tokenizer.DOLLAR: {
                nextToken();
                expect(Tokenizer.NAME);
                LocalBinding binding = findRangeVariable(new StructuredQName("", "", t.currentTokenValue));
                if (binding == null) {
                    grumble("Variable $" + t.currentTokenValue + " has not been declared", "XPST0008");
                }
                exp = new LocalVariableReference(binding);
                break;
            }
            case Tokenizer.STRING_LITERAL:
                exp = new StringLiteral(t.currentTokenValue);
                break;
            case Tokenizer.LPAR:
                nextToken();
                expect(Tokenizer.RPAR);
                exp = Literal.makeLiteral(new SequenceExtent(java.util.Collections.emptyList()));
                break;
            default:
                grumble("Unexpected \"" + t.currentTokenValue + "\" at the start of an expression");
                return null;
        }
        nextToken();
        while (t.currentToken == Tokenizer.SLASH) {
            nextToken();
            expect(Tokenizer.NAME);
            exp = new SlashExpression(exp, new AxisExpression(AxisInfo.CHILD, new NameTest(Type.ELEMENT, "", t.currentTokenValue, null)));
            nextToken();
        }
        return exp;
    }
}
