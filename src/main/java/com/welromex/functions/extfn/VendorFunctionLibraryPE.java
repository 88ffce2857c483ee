/*
 * Extends the vendor-namespace function library with more function implementations and with
 * compile-time handling of two special calls. The constructor stores the configuration before
 * calling init, which registers each function object; two of them take that configuration. When a
 * call is bound, the superclass's registered functions are tried first. Only when nothing matches
 * are saxon:function and saxon:try rewritten into a literal function item or a try/catch
 * expression. copy rebuilds the library from the same configuration.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;

/**
 * This class defines the functions available in the vendor namespace
 */


public class VendorFunctionLibraryPE extends VendorFunctionLibrary {

  
    /**
     * Passed to Eval and ExpressionFn during init, so it must be assigned before init runs.
     */
    protected Configuration config;

    public VendorFunctionLibraryPE(Configuration config) {
        this.config = config;
        // Called only after config is set, because the registrations in init read it.
        init();
    }

    @Override
    protected void init() {
        // Registers the inherited functions before the additions below.
        super.init();
        registerFunction(new AnalyzeStringFunction());
        registerFunction(new CompileQuery());
        registerFunction(new CompileStylesheet());
        registerFunction(new DeepEqual());
        registerFunction(new Eval(config));
        registerFunction(new Evaluate());
        registerFunction(new EvaluateNode());
        registerFunction(new ExpressionFn(config));
        registerFunction(new KeyMap());
        registerFunction(new LastModified());
        registerFunction(new Parse());
        registerFunction(new ParseHtml());
        registerFunction(new QueryFn());
        registerFunction(new SendMail());
        registerFunction(new Serialize());
        registerFunction(new TransformFn());

        registerFunction(new Highest());
        registerFunction(new Index());
        registerFunction(new Leading());
        registerFunction(new Lowest());
        registerFunction(new Sort());
        registerFunction(new Remember());

        registerFunction(new EXPathFileBaseDir());

    }

    /**
     * Get a copy of this function library. This must be an instance of the original class, and it must
     * avoid sharing any modifiable data with the original.
     */

    @Override
    public FunctionLibrary copy() {
        // Running the constructor again recreates every registration, so no function objects are
        // shared with the original; only config is shared.
        return new VendorFunctionLibraryPE(config);
    }

    @Override
    public Expression bind(SymbolicName symbolicName, Expression[] staticArgs, StaticContext env) throws XPathException {
        Expression exp = super.bind(symbolicName, staticArgs, env);
        if (exp != null) {
            // For the base-directory function, the bound call's function receives the static
            // context at compile time. The cast relies on super.bind returning an
            // IntegratedFunctionCall for it.
            if (symbolicName.getComponentName().equals(EXPathFileBaseDir.qName)) {
                ((IntegratedFunctionCall)exp).getFunction().supplyStaticContext(env, 0, null);
            }
            return exp;
        }
        StructuredQName functionName = symbolicName.getComponentName();
        // saxon:function resolves at compile time a function named by a string literal with an
        // arity given by an integer literal.
        if (functionName.equals(saxonFunction)) {
            // min and max are both 2, so any other arity is rejected.
            checkArgumentCount(functionName, symbolicName.getArity(), 2, 2);
            Expression displayName = staticArgs[0];
            if (!(displayName instanceof StringLiteral)) {
                throw new XPathException("The first argument to saxon:function must be supplied as a string literal");
            }
            Expression arityExp = staticArgs[1];
            if (arityExp instanceof Literal &&
                    ((Literal) arityExp).getValue() instanceof IntegerValue) {
                int targetArity = (int)((IntegerValue)((Literal)arityExp).getValue()).longValue();
                String s = ((StringLiteral) displayName).getStringValue();
                StructuredQName targetFn;
                // A colon after the first character marks a prefixed name: "fn:concat" resolves
                // its prefix through the namespace resolver. "concat", or ":x" whose colon is at
                // index 0, falls to the default function namespace.
                if (s.indexOf(':') > 0) {
                    targetFn = StructuredQName.fromLexicalQName(
                            s, false, false, env.getNamespaceResolver());
                } else {
                    targetFn = new StructuredQName("", env.getDefaultFunctionNamespace(), s);
                }
                // 158 is the component kind code for a function
                Function function = env.getFunctionLibrary().getFunctionItem(
                        new SymbolicName(158, targetFn, targetArity), env);
                // An unknown name and arity pair raises XPST0017, naming the function in Clark
                // notation.
                if (function == null) {
                    throw new XPathException("Function " + targetFn.getClarkName() + "#" + targetArity + " not found", "XPST0017");
                }
                // The resolved function item is returned as a constant, so no lookup happens at
                // run time.
                return Literal.makeLiteral(function);
            } else {
                throw new XPathException("The second argument to saxon:function must be supplied as an integer literal");
            }
        } else if (functionName.equals(tryFn)) {
            checkArgumentCount(functionName, symbolicName.getArity(), 2, 2);
            // saxon:try becomes a TryCatch around the first argument, with the second argument as
            // its only catch expression, registered under AnyNodeTest.
            TryCatch tryCatch = new TryCatch(staticArgs[0]);
            tryCatch.addCatchExpression(AnyNodeTest.getInstance(), staticArgs[1]);
            return tryCatch;
        }
        // Null means this library cannot bind the name, leaving the call to other libraries.
        return null;
    }

    /**
     * Bounds are inclusive: an arity of 3 with min and max of 2 gives "must have at most 2
     * arguments".
     */
    protected void checkArgumentCount(StructuredQName functionName, int arity, int min, int max) throws XPathException {
        if (arity < min) {
            throw new XPathException("Call to " + functionName.getDisplayName() + " must have at least " + min + " " + plural("argument", min));
        } else if (arity > max) {
            throw new XPathException("Call to " + functionName.getDisplayName() + " must have at most " + max + " " + plural("argument", max));
        }
    }

    private String plural(String word, int count) {
        // Only a count of exactly 1 keeps the singular, so 0 gives "arguments".
        return count == 1 ? word : word + "s";
    }

    private static final StructuredQName saxonFunction = new StructuredQName("saxon", "http://saxon.sf.net/", "function");
    private static final StructuredQName resultDocument = new StructuredQName("saxon", "http://saxon.sf.net/", "result-document");
    private static final StructuredQName tryFn = new StructuredQName("saxon", "http://saxon.sf.net/", "try");

}
