/*
 * Supplies the parsing routines for the higher-order-function syntax as static methods that take
 * the parser, so the XQuery parser can call them too. Each routine drives the parser's tokenizer
 * with nextToken and expect and builds expressions from what it reads. Function items resolved at
 * parse time become literals, calls with unbound arguments become PartialApply, and the rest
 * become DynamicFunctionCall. Inline functions share state through a stack of
 * InlineFunctionDetails, one entry per function being parsed: parseInlineFunction pushes and pops
 * the entries, and findOuterRangeVariable adds implicit parameters to each enclosing entry when a
 * body names an outside variable. Throughout, a null in an argument array marks an unbound slot.
 */
package com.welromex.expr;

import com.welromex.functions.hof.InlineFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.expr.DynamicFunctionCall;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.PartialApply;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.z.IntSet;

/**
 * The XPath parser with the 3.0 and 3.1 syntax of the professional edition: function references,
 * function types, dynamic calls, inline functions, partial application and the arrow operator.
 * The static methods serve XQueryParserPE too; each is entered with the first token of its
 * construct current and leaves the token after it current.
 */
public class XPathParserPE extends XPathParser {

    /**
     * The scope of one inline function being parsed: the range variables declared outside it, and
     * those of them that its body uses. Each used outer variable becomes an implicit parameter of
     * the function, bound to the variable's value when the function item is created.
     */
    public static class InlineFunctionDetails {
        /**
         * The range variables in scope where the function starts; they are handed back to the
         * parser when the function ends.
         */
        public Stack<LocalBinding> outerVariables;
        /**
         * Kept in step with implicitParams: entry i is the outer binding that implicit parameter i
         * stands for.
         */
        public List<LocalBinding> outerVariablesUsed = new ArrayList<LocalBinding>();
        /**
         * Appended after the declared parameters, in the order in which the body first referred to
         * each variable.
         */
        public List<UserFunctionParameter> implicitParams = new ArrayList<UserFunctionParameter>();
    }

    /**
     * Find a range variable declared outside the innermost inline function. The variable is
     * captured by every inline function between its declaration and the reference, each through
     * an implicit parameter; the reference is to the innermost function's parameter.
     *
     * @return the binding the reference uses, or null if no enclosing scope declares the variable
     */
    public static LocalBinding findOuterRangeVariable(StructuredQName varName, Stack<InlineFunctionDetails> inlineFunctionStack,
                                                      StaticContext env) {
        // Searches the innermost function first, and within it the latest declaration first, so
        // the nearest declaration of the name shadows any others.
        for (int s = inlineFunctionStack.size() - 1; s >= 0; s--) {
            Stack<LocalBinding> outer = inlineFunctionStack.get(s).outerVariables;
            for (int v = outer.size() - 1; v >= 0; v--) {
                if (outer.get(v).getVariableQName().equals(varName)) {
                    LocalBinding binding = outer.get(v);
                    // Threads the variable inward. For example, with $x declared outside function
                    // A and referred to inside function B nested in A, A gets an implicit
                    // parameter for $x, B then gets one for A's parameter, and the reference binds
                    // to B's parameter.
                    for (int i = s; i < inlineFunctionStack.size(); i++) {
                        binding = capture(inlineFunctionStack.get(i), binding);
                    }
                    return binding;
                }
            }
        }
        return null;
    }

    private static LocalBinding capture(InlineFunctionDetails details, LocalBinding outer) {
        // A second reference to the same outer binding reuses its parameter instead of adding
        // another one.
        int index = details.outerVariablesUsed.indexOf(outer);
        if (index < 0) {
            details.outerVariablesUsed.add(outer);
            // Captured values are typed as any sequence, so the capture itself never fails a type
            // check.
            details.implicitParams.add(new UserFunctionParameter(outer.getVariableQName(), SequenceType.ANY_SEQUENCE));
            index = details.implicitParams.size() - 1;
        }
        return details.implicitParams.get(index);
    }

    private static StructuredQName functionName(XPathParser p, String lexical) throws XPathException {
        int colon = lexical.indexOf(':');
        StaticContext env = p.getStaticContext();
        // An unprefixed name takes the default function namespace. For example, math:pi gives
        // prefix math and local name pi, while count gives prefix "" and local name count, because
        // indexOf returns -1 and substring(0) keeps the whole string.
        String uri = colon < 0 ? env.getDefaultFunctionNamespace()
                : env.getNamespaceResolver().getURIForPrefix(lexical.substring(0, colon), false);
        // An unbound prefix is reported with XPST0081.
        if (uri == null) {
            p.grumble("Undeclared prefix in function name " + lexical, "XPST0081");
        }
        return new StructuredQName(colon < 0 ? "" : lexical.substring(0, colon), uri, lexical.substring(colon + 1));
    }

    private static Function findFunction(XPathParser p, StructuredQName name, int arity) throws XPathException {
        // 158 is the component kind code for a function
        Function f = p.getStaticContext().getFunctionLibrary().getFunctionItem(new SymbolicName(158, name, arity), p.getStaticContext());
        // Not finding the name and arity is reported with XPST0017; because the arity is part of
        // the lookup key, f#1 and f#2 are different functions.
        if (f == null) {
            p.grumble("Function " + name.getClarkName() + "#" + arity + " not found", "XPST0017");
        }
        return f;
    }

    /**
     * NamedFunctionRef: EQName "#" IntegerLiteral, giving the function item as a literal
     */
    public static Expression parseNamedFunctionReference(XPathParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        // Entered with the function name as the current token, e.g. the concat of concat#3.
        StructuredQName name = functionName(p, t.currentTokenValue);
        p.nextToken();
        p.expect(Tokenizer.HASH);
        p.nextToken();
        p.expect(Tokenizer.NUMBER);
        // The arity is read from the number token's text before the parser moves past it.
        int arity = Integer.parseInt(t.currentTokenValue);
        p.nextToken();
        // The function is resolved here, so the reference becomes a constant function item instead
        // of a lookup at run time.
        return Literal.makeLiteral(findFunction(p, name, arity));
    }

    /**
     * FunctionTest: "function" "(" "*" ")" | "function" "(" (SequenceType ("," SequenceType)*)? ")" "as" SequenceType
     */
    public static ItemType parseFunctionItemType(XPathParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        // The current token is the word function; skipping it reaches the opening parenthesis.
        p.nextToken();
        p.expect(Tokenizer.LPAR);
        p.nextToken();
        // function(*) matches any function and takes no result type clause.
        if (t.currentToken == Tokenizer.STAR) {
            p.nextToken();
            p.expect(Tokenizer.RPAR);
            p.nextToken();
            return AnyFunctionType.getInstance();
        }
        List<SequenceType> argTypes = new ArrayList<SequenceType>();
        // Each type must be followed by a comma or the closing parenthesis; an empty list, as in
        // function() as T, skips the loop entirely.
        while (t.currentToken != Tokenizer.RPAR) {
            argTypes.add(p.parseSequenceType());
            if (t.currentToken == Tokenizer.COMMA) {
                p.nextToken();
            } else {
                p.expect(Tokenizer.RPAR);
            }
        }
        p.nextToken();
        // Unlike the wildcard form, a typed function test must have a result type.
        expectWord(p, "as");
        return new SpecificFunctionType(argTypes.toArray(new SequenceType[0]), p.parseSequenceType());
    }

    /**
     * The argument list of a dynamic call, "(" (Argument ("," Argument)*)? ")". An argument "?"
     * makes the call a partial application, giving a function item of the remaining arguments.
     *
     * @param firstArgument an argument that precedes those in the list (the left side of an arrow), or null
     */
    public static Expression parseDynamicFunctionCall(Expression functionItem, Expression firstArgument, XPathParser p)
            throws XPathException {
        // For example, $f(1, ?) gives [1, null]; the null marks the placeholder, and any null at
        // all makes the whole call a partial application.
        List<Expression> args = parseArguments(p, firstArgument);
        Expression[] array = args.toArray(new Expression[0]);
        return args.contains(null) ? new PartialApply(functionItem, array) : new DynamicFunctionCall(functionItem, array);
    }

    private static List<Expression> parseArguments(XPathParser p, Expression firstArgument) throws XPathException {
        Tokenizer t = p.getTokenizer();
        List<Expression> args = new ArrayList<Expression>();
        // Prepended, so for $s => $f(2) the arguments are [$s, 2].
        if (firstArgument != null) {
            args.add(firstArgument);
        }
        p.expect(Tokenizer.LPAR);
        p.nextToken();
        // Stops at the closing parenthesis; after an argument, any token other than a comma or )
        // fails the expect.
        while (t.currentToken != Tokenizer.RPAR) {
            args.add(p.parseFunctionArgument());
            if (t.currentToken == Tokenizer.COMMA) {
                p.nextToken();
            } else {
                p.expect(Tokenizer.RPAR);
            }
        }
        p.nextToken();
        return args;
    }

    /**
     * InlineFunctionExpr: "function" "(" ParamList? ")" ("as" SequenceType)? "{" Expr? "}". The body
     * sees the parameters as range variables; a reference to a variable declared outside makes it a
     * captured variable (findOuterRangeVariable), and the result is then the function partially
     * applied to the captured variables' values.
     */
    public static Expression parseInlineFunction(XPathParser p, Stack<InlineFunctionDetails> inlineFunctionStack,
                                                 Map<StructuredQName, Annotation> annotations) throws XPathException {
        Tokenizer t = p.getTokenizer();
        InlineFunctionDetails details = new InlineFunctionDetails();
        // The body gets an empty range-variable stack so that it sees only its own parameters; any
        // outer variable must be reached through findOuterRangeVariable, which reads the
        // outerVariables saved here.
        details.outerVariables = p.getRangeVariables();
        inlineFunctionStack.push(details);
        p.setRangeVariables(new Stack<LocalBinding>());
        try {
            p.nextToken();
            p.expect(Tokenizer.LPAR);
            p.nextToken();
            List<UserFunctionParameter> params = new ArrayList<UserFunctionParameter>();
            while (t.currentToken != Tokenizer.RPAR) {
                p.expect(Tokenizer.DOLLAR);
                p.nextToken();
                p.expect(Tokenizer.NAME);
                // Parameter names are taken with no prefix and no namespace.
                StructuredQName name = new StructuredQName("", "", t.currentTokenValue);
                // Each name is checked against those before it, and a repeat is reported with
                // XQST0039.
                for (UserFunctionParameter other : params) {
                    if (other.getVariableQName().equals(name)) {
                        p.grumble("Duplicate parameter name $" + name.getDisplayName(), "XQST0039");
                    }
                }
                p.nextToken();
                SequenceType type = SequenceType.ANY_SEQUENCE;
                if (t.currentToken == Tokenizer.NAME && "as".equals(t.currentTokenValue)) {
                    p.nextToken();
                    type = p.parseSequenceType();
                }
                UserFunctionParameter param = new UserFunctionParameter(name, type);
                params.add(param);
                // Declared in the function's own scope, so the body resolves the name as a local
                // range variable.
                p.declareRangeVariable(param);
                if (t.currentToken == Tokenizer.COMMA) {
                    p.nextToken();
                } else {
                    p.expect(Tokenizer.RPAR);
                }
            }
            p.nextToken();
            UserFunction function = new UserFunction();
            // The result type clause is optional.
            if (t.currentToken == Tokenizer.NAME && "as".equals(t.currentTokenValue)) {
                p.nextToken();
                function.setResultType(p.parseSequenceType());
            }
            p.expect(Tokenizer.LCURLY);
            p.nextToken();
            // An empty body, {}, yields the empty sequence.
            Expression body = t.currentToken == Tokenizer.RCURLY
                    ? Literal.makeLiteral(new SequenceExtent(new ArrayList<>())) : p.parseExprSingle();
            p.expect(Tokenizer.RCURLY);
            p.nextToken();
            function.setBody(body);
            // Recorded before the implicit parameters are appended, which therefore occupy the
            // positions from declared onward.
            int declared = params.size();
            params.addAll(details.implicitParams);
            function.setParameterDefinitions(params.toArray(new UserFunctionParameter[0]));
            Expression result = Literal.makeLiteral(new InlineFunction(function));
            // With no captures the function item itself is the result, a constant.
            if (details.outerVariablesUsed.isEmpty()) {
                return result;
            }
            // Trace function($a) { $a + $x } with $x declared outside: params is [$a, implicit $x]
            // and bound is [null, $x], so the partial application leaves an arity-1 function with
            // $x fixed when the expression is evaluated.
            Expression[] bound = new Expression[params.size()];
            for (int i = 0; i < details.outerVariablesUsed.size(); i++) {
                // These references point to bindings of the enclosing scope, which may themselves
                // be implicit parameters of an outer inline function.
                bound[declared + i] = new LocalVariableReference(details.outerVariablesUsed.get(i));
            }
            return new PartialApply(result, bound);
        } finally {
            // Runs on success and on error alike, so a failed parse still leaves the stack and the
            // parser's range variables as they were.
            inlineFunctionStack.pop();
            p.setRangeVariables(details.outerVariables);
        }
    }

    /**
     * A static function call with "?" among its arguments: the function item with the other arguments bound
     *
     * @param placeMarkers the positions of the "?" arguments
     */
    public static Expression makeCurriedFunction(XPathParser p, StaticContext env, int offset, StructuredQName fnc,
                                                 Expression[] staticArgs, IntSet placeMarkers) throws XPathException {
        // The arity counts the placeholders too: substring(?, 2) looks up substring with arity 2.
        Function f = findFunction(p, fnc, staticArgs.length);
        // Cloned so that clearing placeholder slots leaves the caller's array untouched; e.g.
        // [arg0, 2] with marker 0 becomes [null, 2].
        Expression[] bound = staticArgs.clone();
        for (int i = 0; i < bound.length; i++) {
            if (placeMarkers.contains(i)) {
                bound[i] = null;
            }
        }
        return new PartialApply(Literal.makeLiteral(f), bound);
    }

    /**
     * ArrowPostfix: "=>" (EQName | VarRef | ParenthesizedExpr) ArgumentList. The left side becomes the
     * first argument of the call.
     */
    public static Expression parseArrowPostfix(Expression primary, XPathParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        // Steps over the arrow token to reach the function specifier.
        p.nextToken();
        // A function name is bound statically: $s => upper-case() becomes the static call
        // upper-case($s), and the arity includes the left side.
        if (t.currentToken == Tokenizer.NAME) {
            StructuredQName name = functionName(p, t.currentTokenValue);
            p.nextToken();
            Expression[] args = parseArguments(p, primary).toArray(new Expression[0]);
            Expression call = p.getStaticContext().getFunctionLibrary().bind(
                    new SymbolicName(158, name, args.length), args, p.getStaticContext());
            // Reported with XPST0017 when no function has that name and arity.
            if (call == null) {
                p.grumble("Function " + name.getClarkName() + "#" + args.length + " not found", "XPST0017");
            }
            return call;
        }
        Expression function;
        // A parenthesized expression or a variable reference yields the function item, which is
        // then called dynamically with the left side as its first argument.
        if (t.currentToken == Tokenizer.LPAR) {
            p.nextToken();
            function = p.parseExprSingle();
            p.expect(Tokenizer.RPAR);
            p.nextToken();
        } else {
            p.expect(Tokenizer.DOLLAR);
            function = parseVariableReference(p);
        }
        return parseDynamicFunctionCall(function, primary, p);
    }

    private static Expression parseVariableReference(XPathParser p) throws XPathException {
        // a variable reference is parsed on its own, without the argument list that follows it
        Tokenizer t = p.getTokenizer();
        p.nextToken();
        p.expect(Tokenizer.NAME);
        StructuredQName name = new StructuredQName("", "", t.currentTokenValue);
        LocalBinding b = null;
        // Searches the current scope's range variables from the latest declaration back, so an
        // inner declaration of the same name wins.
        for (int i = p.getRangeVariables().size() - 1; i >= 0 && b == null; i--) {
            if (p.getRangeVariables().get(i).getVariableQName().equals(name)) {
                b = p.getRangeVariables().get(i);
            }
        }
        if (b == null) {
            p.grumble("Variable $" + name.getDisplayName() + " has not been declared", "XPST0008");
        }
        // Leaves the token after the name current, which parseArguments then expects to be the
        // opening parenthesis.
        p.nextToken();
        return new LocalVariableReference(b);
    }

    private static void expectWord(XPathParser p, String word) throws XPathException {
        // Only a NAME token with exactly this text passes.
        if (p.getTokenizer().currentToken != Tokenizer.NAME || !word.equals(p.getTokenizer().currentTokenValue)) {
            p.grumble("Expected '" + word + "'");
        }
        p.nextToken();
    }
}
