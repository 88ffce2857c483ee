// Stand-in for the host engine's class net.sf.saxon.expr.parser.XPathParser. Parsing expression text is the host's
// work; the stand-in reads only the primary expressions that the project's parsers hand on to it: ".", "$name",
// a string literal, "()", a parenthesized expression, an inline function or a function reference, each optionally
// followed by "/name" child steps, dynamic calls and arrows; and a comma-separated sequence of them. The 3.0 constructs go to the hooks that the project's parsers override.
package net.sf.saxon.expr.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.expr.AndExpression;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.value.SequenceExtent;

public class XPathParser {

    protected Tokenizer t;
    protected StaticContext env;
    protected boolean allowXPath30Syntax;
    protected boolean allowXPath31Syntax;
    private Stack<LocalBinding> rangeVariables = new Stack<LocalBinding>();

    public Tokenizer getTokenizer() {
        return t;
    }

    public StaticContext getStaticContext() {
        return env;
    }

    /** The expression in the text from start to the terminator token (Tokenizer.EOF for the whole text). */
    public Expression parse(String expression, int start, int terminator, StaticContext env) throws XPathException {
        this.env = env;
        t = new Tokenizer(expression.substring(start));
        nextToken();
        // Only an ExprSingle is read, so a top-level comma list such as "a, b" fails unless it is
        // parenthesized; Saxon's parse() reads a full Expr.
        Expression exp = parseExprSingle();
        expect(terminator);
        return exp;
    }

    /**
     * The language argument is ignored; only the version decides which syntax is allowed.
     */
    public void setLanguage(int language, int version) {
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

    /**
     * The error carries no line, column or surrounding text, all of which Saxon's grumble() adds.
     */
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

    public Stack<LocalBinding> getRangeVariables() {
        return rangeVariables;
    }

    public void setRangeVariables(Stack<LocalBinding> variables) {
        rangeVariables = variables;
    }

    /** Expr: one ExprSingle, or a comma-separated sequence of them (a Block). */
    public Expression parseExpression() throws XPathException {
        List<Expression> list = new ArrayList<Expression>();
        list.add(parseExprSingle());
        while (t.currentToken == Tokenizer.COMMA) {
            nextToken();
            list.add(parseExprSingle());
        }
        return list.size() == 1 ? list.get(0) : new Block(list.toArray(new Expression[0]));
    }

    public Expression parseExprSingle() throws XPathException {
        Expression exp;
        switch (t.currentToken) {
            case Tokenizer.AT:
                nextToken();
                expect(Tokenizer.NAME);
                exp = new AxisExpression(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", t.currentTokenValue, null));
                nextToken();
                break;
            case Tokenizer.DOT:
                exp = new ContextItemExpression();
                nextToken();
                break;
            case Tokenizer.DOLLAR: {
                nextToken();
                expect(Tokenizer.NAME);
                StructuredQName name = new StructuredQName("", "", t.currentTokenValue);
                LocalBinding binding = findRangeVariable(name);
                exp = binding != null ? new LocalVariableReference(binding) : env.bindVariable(name);
                nextToken();
                break;
            }
            case Tokenizer.STRING_LITERAL:
                exp = new StringLiteral(t.currentTokenValue);
                nextToken();
                break;
            case Tokenizer.LPAR:
                nextToken();
                exp = t.currentToken == Tokenizer.RPAR ? Literal.makeLiteral(new SequenceExtent(java.util.Collections.emptyList()))
                        : parseExpression();
                expect(Tokenizer.RPAR);
                nextToken();
                break;
            case Tokenizer.NAME:
                if (t.currentTokenValue.equals("function") && t.peekAhead() == Tokenizer.LPAR) {
                    exp = parseInlineFunction(new HashMap<StructuredQName, Annotation>());
                    break;
                } else if (t.peekAhead() == Tokenizer.HASH) {
                    exp = parseNamedFunctionReference();
                    break;
                } else if (t.peekAhead() == Tokenizer.LPAR) {
                    exp = parseFunctionCall();
                    break;
                }
                // fall through
            default:
                grumble("Unexpected \"" + t.currentTokenValue + "\" at the start of an expression");
                return null;
        }
        // These postfixes all bind at one level and take their right side through parseExprSingle,
        // so "a = b and c" becomes a = (b and c), where XPath, as Saxon parses it, gives (a = b)
        // and c.
        while (true) {
            if (t.currentToken == Tokenizer.SLASH) {
                nextToken();
                expect(Tokenizer.NAME);
                // The name is used whole as a local name in no namespace, so a prefix is not
                // resolved as it is in Saxon.
                exp = new SlashExpression(exp, new AxisExpression(AxisInfo.CHILD, new NameTest(Type.ELEMENT, "", t.currentTokenValue, null)));
                nextToken();
            } else if (t.currentToken == Tokenizer.LPAR) {
                exp = parseDynamicFunctionCall(exp);
            } else if (t.currentToken == Tokenizer.ARROW) {
                exp = parseArrowPostfix(exp);
            } else if (t.currentToken == Tokenizer.EQUALS) {
                nextToken();
                exp = new GeneralComparison(exp, Token.EQUALS, parseExprSingle());
            } else if (t.currentToken == Tokenizer.LSQB) {
                // the predicates, "instance of" and "and" of the pattern optimisation's definitions
                nextToken();
                Expression filter = parseExpression();
                expect(Tokenizer.RSQB);
                nextToken();
                exp = new FilterExpression(exp, filter);
            } else if (t.currentToken == Tokenizer.NAME && t.currentTokenValue.equals("instance")) {
                nextToken();
                if (!t.currentTokenValue.equals("of")) {
                    grumble("Expected \"of\", found \"" + t.currentTokenValue + "\"");
                }
                nextToken();
                exp = new InstanceOfExpression(exp, parseSequenceType());
            } else if (t.currentToken == Tokenizer.NAME && t.currentTokenValue.equals("and")) {
                nextToken();
                exp = new AndExpression(exp, parseExprSingle());
            } else {
                return exp;
            }
        }
    }

    /** A call on a function that SystemFunction knows, such as contains() or tokenize(). */
    private Expression parseFunctionCall() throws XPathException {
        String name = t.currentTokenValue;
        List<Expression> args = new ArrayList<Expression>();
        nextToken();
        nextToken();
        while (t.currentToken != Tokenizer.RPAR) {
            args.add(parseExprSingle());
            if (t.currentToken == Tokenizer.COMMA) {
                nextToken();
            } else {
                expect(Tokenizer.RPAR);
            }
        }
        nextToken();
        Expression declared = makeDeclaredFunctionCall(name, args.toArray(new Expression[0]));
        if (declared != null) {
            return declared;
        }
        try {
            return SystemFunction.makeCall(name, null, args.toArray(new Expression[0]));
        } catch (IllegalArgumentException e) {
            grumble("Unknown function " + name + "()", "XPST0017");
            return null;
        }
    }

    /** A call on a function that the query declares, or null if it declares none of that name and arity. */
    protected Expression makeDeclaredFunctionCall(String name, Expression[] args) throws XPathException {
        return null;
    }

    /** item(), element(), function(...) or an atomic type name, with an occurrence indicator. */
    public SequenceType parseSequenceType() throws XPathException {
        expect(Tokenizer.NAME);
        String name = t.currentTokenValue;
        ItemType type = null;
        if (name.equals("function") && t.peekAhead() == Tokenizer.LPAR) {
            type = parseFunctionItemType();
        } else if (t.peekAhead() == Tokenizer.LPAR) {
            nextToken();
            nextToken();
            // Only empty parentheses are read, so element(x) fails here, and any kind test but
            // item() and element() becomes an unknown type, though Saxon accepts all of these.
            expect(Tokenizer.RPAR);
            nextToken();
            type = name.equals("item") ? AnyItemType.getInstance() : name.equals("element") ? NodeKindTest.ELEMENT : null;
        } else {
            int colon = name.indexOf(':');
            String uri = colon < 0 ? "" : env.getNamespaceResolver().getURIForPrefix(name.substring(0, colon), false);
            SchemaType st = uri == null ? null : env.getConfiguration().getSchemaType(new StructuredQName("", uri, name.substring(colon + 1)));
            type = st instanceof ItemType ? (ItemType) st : null;
            nextToken();
        }
        if (type == null) {
            grumble("Unknown type " + name, "XPST0051");
        }
        int cardinality = StaticProperty.EXACTLY_ONE;
        if (t.currentToken == Tokenizer.QMARK || t.currentToken == Tokenizer.STAR || t.currentToken == Tokenizer.PLUS) {
            cardinality = t.currentToken == Tokenizer.QMARK ? StaticProperty.ALLOWS_ZERO_OR_ONE
                    : t.currentToken == Tokenizer.STAR ? StaticProperty.ALLOWS_ZERO_OR_MORE : StaticProperty.ALLOWS_ONE_OR_MORE;
            nextToken();
        }
        return SequenceType.makeSequenceType(type, cardinality);
    }

    /**
     * This and the hooks below always fail in this stub; in Saxon, XPathParser parses these 3.0
     * and 3.1 constructs itself, and here only a subclass's overrides make them work.
     */
    protected Expression parseNamedFunctionReference() throws XPathException {
        grumble("Function references require XPath 3.0");
        return null;
    }

    public ItemType parseFunctionItemType() throws XPathException {
        grumble("Function types require XPath 3.0");
        return null;
    }

    protected Expression parseDynamicFunctionCall(Expression functionItem) throws XPathException {
        grumble("Dynamic function calls require XPath 3.0");
        return null;
    }

    protected Expression parseInlineFunction(Map<StructuredQName, Annotation> annotations) throws XPathException {
        grumble("Inline functions require XPath 3.0");
        return null;
    }

    protected Expression makeCurriedFunction(int offset, StructuredQName name, Expression[] args, IntSet placeMarkers)
            throws XPathException {
        grumble("Partial function application requires XPath 3.0");
        return null;
    }

    protected Expression parseArrowPostfix(Expression lhs) throws XPathException {
        grumble("The arrow operator requires XPath 3.1");
        return null;
    }
}
