package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.AnalyzeString;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * An implementation of the saxon:analyze-string() extension function, which performs the same
 * function as fn:analyze-string, but takes two additional arguments which provide functions to be called
 * to process the matching and non-matching substrings respectively
 */
public class AnalyzeStringFunction extends ExtensionFunctionDefinition {

    /**
     * Lives in the Saxon namespace with an empty prefix.
     */
    private static final StructuredQName qName = new StructuredQName("", NamespaceConstant.SAXON, "analyze-string");

    public AnalyzeStringFunction() {}

    /**
     * Get the name of the function
     * @return the function name
     */
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments.
     *
     * @return the minimum number of arguments: always four
     */

    public int getMinimumNumberOfArguments() {
        return 4;
    }

    /**
     * Get the maximum number of arguments.
     *
     * @return the maximum number of arguments: always five
     */

    public int getMaximumNumberOfArguments() {
        // The fifth argument, flags, is optional; four or five arguments are accepted.
        return 5;
    }

    /**
     * Get the required types for the arguments.
     *
     * @return the types of the arguments as defined in the function signature, in order
     */
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * Order matters: rewrite reads the arguments by position, 0 to 4.
     */
    private static final SequenceType[] argumentTypes = new SequenceType[]{
            SequenceType.OPTIONAL_STRING, // input
            SequenceType.SINGLE_STRING,   // regex
            SequenceType.SINGLE_ITEM,     // matching function ($string, $groups)
            SequenceType.SINGLE_ITEM,     // non-matching function ($string)
            SequenceType.SINGLE_STRING    // flags
    };

    /**
     * Determine the type of the result, given knowledge of the argument types.
     *
     * @param suppliedArgumentTypes Information about the static types of the actual arguments supplied in a
     *                              particular call. Each argument is supplied as an instance of SequenceType, which is a type
     *                              plus a cardinality (for example "int" or xs:string*).
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Create a call on this function.
     *
     * @return an object encapsulating information that is needed at run-time to evaluate the function.
     * This method is called at compile time.
     */

    public ExtensionFunctionCall makeCallExpression() {
        return new AnalyzeStringFunctionCall();
    }

    private static class AnalyzeStringFunctionCall extends ExtensionFunctionCall {

        /**
         * The call is replaced at compile time by an AnalyzeString instruction, so call is never
         * reached.
         */
        public Expression rewrite(StaticContext env, Expression[] arguments) throws XPathException {
            env.getConfiguration().checkLicensedFeature(8,
                    "saxon:analyze-string", env.getPackageData().getLocalLicenseId());
            Expression select = arguments[0];
            Expression regex = arguments[1];
            Configuration config = env.getConfiguration();
            VendorFunctionLibrary lib = config.getVendorFunctionLibrary();
            // The matching function receives the context item and the current regex groups, as in
            // saxon:call($f, ., groups).
            Expression matching = lib.makeSaxonFunction("call", new Expression[]{
                    arguments[2], new ContextItemExpression(), new RegexGroupSequence()}, env);
            // The non-matching function receives only the context item.
            Expression nonMatching = lib.makeSaxonFunction("call", new Expression[]{
                    arguments[3], new ContextItemExpression()}, env);
            // With four arguments the flags default to an empty string literal, so the regex can
            // still be precompiled.
            Expression flags = arguments.length == 5 ? arguments[4] : new StringLiteral(StringValue.EMPTY_STRING);

            RegularExpression pattern = null;
            // The pattern is compiled now only when both regex and flags are literals; otherwise
            // it is passed on as null.
            if (regex instanceof StringLiteral && flags instanceof StringLiteral) {
                String flagstr = ((StringLiteral) flags).getStringValue();
                String regexstr = ((StringLiteral) regex).getStringValue();
                // XPath version 30 or above selects the "XP30" regex dialect.
                String hostLang = env.getXPathVersion() >= 30 ? "XP30" : "XP20";
                List<String> warnings = new ArrayList<String>();
                pattern = Version.platform.compileRegularExpression(regexstr, flagstr, hostLang, warnings);
                for (String warning : warnings) {
                    // Compilation warnings are reported at the location of the regex argument.
                    env.issueWarning(warning, arguments[1].getLocation());
                }
            }
            return new AnalyzeString(select, regex, flags, matching, nonMatching, pattern);
        }

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // This should never be called, because the function call always gets inlined
            throw new UnsupportedOperationException("Compile-time function cannot be evaluated");
        }

    }

    /**
     * Internal expression to return the current regex group
     */

    static class RegexGroupSequence extends SimpleExpression {

        public RegexGroupSequence() {
        }

        public int getImplementationMethod() {
            return Expression.ITERATE_METHOD;
        }

        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            // Groups come from the regex iterator in the dynamic context, so this has values only
            // inside an analyze-string evaluation.
            return SequenceTool.toLazySequence(context.getCurrentRegexIterator().getRegexGroupIterator());
        }

        public int computeDependencies() {
            // Declares that the value changes with the current regex match.
            return StaticProperty.DEPENDS_ON_REGEX_GROUP;
        }


    }

}
