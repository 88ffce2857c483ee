package com.welromex.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.z.IntSet;

/**
 * The XPath parser with the 3.0 and 3.1 syntax of the professional edition: function references,
 * function types, dynamic calls, inline functions, partial application and the arrow operator.
 * The static methods serve XQueryParserPE too.
 */
public class XPathParserPE extends XPathParser {

    /**
     * The scope of one inline function being parsed: the range variables declared outside it, and
     * those of them that its body uses, which become its captured variables.
     */
    public static class InlineFunctionDetails {
        public Stack<LocalBinding> outerVariables;
        public List<LocalBinding> outerVariablesUsed = new ArrayList<LocalBinding>();
    }

    /**
     * Find a range variable declared outside the innermost inline function. A variable found in the
     * scope of an enclosing function is recorded as used by every function between that scope and
     * the innermost one, so that each of them captures it.
     *
     * @return the binding, or null if no enclosing scope declares the variable
     */
    public static LocalBinding findOuterRangeVariable(StructuredQName varName, Stack<InlineFunctionDetails> inlineFunctionStack,
                                                      StaticContext env) {
        for (int s = inlineFunctionStack.size() - 1; s >= 0; s--) {
            Stack<LocalBinding> outer = inlineFunctionStack.get(s).outerVariables;
            for (int v = outer.size() - 1; v >= 0; v--) {
                LocalBinding b = outer.get(v);
                if (b.getVariableQName().equals(varName)) {
                    for (int i = s; i < inlineFunctionStack.size(); i++) {
                        List<LocalBinding> used = inlineFunctionStack.get(i).outerVariablesUsed;
                        if (!used.contains(b)) {
                            used.add(b);
                        }
                    }
                    return b;
                }
            }
        }
        return null;
    }

    public static Expression parseNamedFunctionReference(XPathParser p) throws XPathException {
        throw functionItems();
    }

    public static ItemType parseFunctionItemType(XPathParser p) throws XPathException {
        throw functionItems();
    }

    public static Expression parseDynamicFunctionCall(Expression functionItem, Expression firstArgument, XPathParser p)
            throws XPathException {
        throw functionItems();
    }

    public static Expression parseInlineFunction(XPathParser p, Stack<InlineFunctionDetails> inlineFunctionStack,
                                                 Map<StructuredQName, Annotation> annotations) throws XPathException {
        throw functionItems();
    }

    public static Expression makeCurriedFunction(XPathParser p, StaticContext env, int offset, StructuredQName fnc,
                                                 Expression[] staticArgs, IntSet placeMarkers) throws XPathException {
        throw functionItems();
    }

    public static Expression parseArrowPostfix(Expression primary, XPathParser p) throws XPathException {
        throw functionItems();
    }

    private static XPathException functionItems() {
        return new XPathException("Function items are not available in this configuration", "XPST0003");
    }
}
