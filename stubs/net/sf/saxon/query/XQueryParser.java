// Stand-in for the host engine's class net.sf.saxon.query.XQueryParser. The host parses XQuery; the stand-in reads a
// prolog of "declare revalidation ...;", "declare function" and "declare updating function" declarations and one
// Expr with calls of the declared functions, and leaves every construct that the project's parsers do not take over
// to the host (refused here).
package net.sf.saxon.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

public class XQueryParser extends XPathParser {

    protected String queryVersion = "1.0";
    private final Map<String, UserFunction> functions = new HashMap<String, UserFunction>();
    private final Set<UserFunction> updatingFunctions = new HashSet<UserFunction>();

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
            } else if (t.currentTokenValue.equals("function")) {
                parseFunctionDeclaration(new HashMap<StructuredQName, Annotation>());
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

    /**
     * "function name($param as type, ...) as type { body }", read after "declare" (or "declare updating"); the
     * function is known to the calls that follow it, those in its own body included.
     */
    protected void parseFunctionDeclaration(Map<StructuredQName, Annotation> annotations) throws XPathException {
        if (!t.currentTokenValue.equals("function")) {
            nextToken();
        }
        nextToken();
        expect(Tokenizer.NAME);
        String name = t.currentTokenValue;
        nextToken();
        expect(Tokenizer.LPAR);
        nextToken();
        List<UserFunctionParameter> params = new ArrayList<UserFunctionParameter>();
        while (t.currentToken == Tokenizer.DOLLAR) {
            nextToken();
            expect(Tokenizer.NAME);
            // Parameter names are not checked for repeats here; XQuery makes a repeated parameter
            // name the static error XQST0039, which Saxon reports.
            StructuredQName param = new StructuredQName("", "", t.currentTokenValue);
            nextToken();
            params.add(new UserFunctionParameter(param, parseTypeDeclaration()));
            // A missing comma between parameters is accepted here, so $a $b reads as two
            // parameters, where Saxon's parser needs the comma.
            if (t.currentToken == Tokenizer.COMMA) {
                nextToken();
            }
        }
        expect(Tokenizer.RPAR);
        nextToken();
        UserFunction function = new UserFunction();
        function.setParameterDefinitions(params.toArray(new UserFunctionParameter[0]));
        function.setResultType(parseTypeDeclaration());
        // A second declaration with the same name and arity silently replaces the first here, and
        // a name in a reserved namespace or in no namespace is not refused; Saxon reports these as
        // the static errors XQST0034, XQST0045 and XQST0060.
        functions.put(functionKey(name, params.size()), function);
        if (annotations.containsKey(Annotation.UPDATING)) {
            updatingFunctions.add(function);
        }
        expect(Tokenizer.LCURLY);
        nextToken();
        params.forEach(this::declareRangeVariable);
        Expression body = parseExpression();
        params.forEach(p -> undeclareRangeVariable());
        expect(Tokenizer.RCURLY);
        nextToken();
        if (body.isUpdatingExpression() && !updatingFunctions.contains(function)) {
            grumble("The body of " + name + " is an updating expression, but the function is not declared updating", "XUST0001");
        }
        body.checkForUpdatingSubexpressions();
        body.setRetainedStaticContext(new RetainedStaticContext(env.getConfiguration(), Configuration.XQUERY));
        function.setBody(body);
        function.typeCheck(new ExpressionVisitor());
    }

    private SequenceType parseTypeDeclaration() throws XPathException {
        if (t.currentToken == Tokenizer.NAME && t.currentTokenValue.equals("as")) {
            nextToken();
            return parseSequenceType();
        }
        return SequenceType.ANY_SEQUENCE;
    }

    /** The function's expanded name and arity; a name without a prefix is in no namespace. */
    private String functionKey(String lexicalName, int arity) {
        int colon = lexicalName.indexOf(':');
        // An undeclared prefix is not refused here, and the key then holds the text null; Saxon
        // reports XPST0081 for it.
        String uri = env.getNamespaceResolver().getURIForPrefix(colon < 0 ? "" : lexicalName.substring(0, colon), false);
        return "{" + uri + "}" + lexicalName.substring(colon + 1) + "#" + arity;
    }

    protected Expression makeDeclaredFunctionCall(String name, Expression[] args) {
        UserFunction function = functions.get(functionKey(name, args.length));
        return function == null ? null : new DeclaredFunctionCall(function, updatingFunctions.contains(function), args);
    }

    /** A call on a declared function: its body is evaluated with the parameters bound to the arguments' values. */
    private static class DeclaredFunctionCall extends Expression {

        private final UserFunction function;
        private final boolean updating;
        private final Operand[] args;

        DeclaredFunctionCall(UserFunction function, boolean updating, Expression[] args) {
            this.function = function;
            this.updating = updating;
            this.args = new Operand[args.length];
            for (int i = 0; i < args.length; i++) {
                this.args[i] = new Operand(this, args[i], OperandRole.INSPECT);
            }
        }

        public Iterable<Operand> operands() {
            return Arrays.asList(args);
        }

        public boolean isUpdatingExpression() {
            return updating;
        }

        /** A new stack frame, with no focus, in which the parameters hold the arguments' values. */
        private XPathContextMajor bind(XPathContext context) throws XPathException {
            XPathContextMajor frame = context.newCleanContext();
            for (int i = 0; i < args.length; i++) {
                // Arguments are bound as they are, with no check or conversion against the
                // declared parameter types, which Saxon applies to every call.
                frame.setLocalVariable(function.getParameterDefinitions()[i], new SequenceExtent(args[i].getChildExpression().iterate(context)));
            }
            return frame;
        }

        public SequenceIterator iterate(XPathContext context) throws XPathException {
            return function.getBody().iterate(bind(context));
        }

        public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
            function.getBody().evaluatePendingUpdates(bind(context), pul);
        }

        public Expression copy() {
            Expression[] copies = new Expression[args.length];
            for (int i = 0; i < args.length; i++) {
                copies[i] = args[i].getChildExpression().copy();
            }
            return new DeclaredFunctionCall(function, updating, copies);
        }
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
