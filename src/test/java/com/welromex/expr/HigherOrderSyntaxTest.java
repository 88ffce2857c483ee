package com.welromex.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;

import java.util.HashMap;
import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/**
 * The higher-order function syntax: the program reaches it only through the licence check, which the
 * unlicensed host refuses, so these tries begin just behind the check, with the helpers of XPathParserPE.
 */
public class HigherOrderSyntaxTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final Stack<XPathParserPE.InlineFunctionDetails> scopes = new Stack<XPathParserPE.InlineFunctionDetails>();

    private XQueryParserPE parser(String text) throws XPathException {
        Tokenizer tokens = new Tokenizer(text);
        tokens.next();
        return new XQueryParserPE("3.1") {
            {
                t = tokens;
                env = new QueryModule(config);
            }

            // the scopes of the helpers called here, as XQueryParserPE's own are of the ones it calls
            protected LocalBinding findRangeVariable(StructuredQName name) {
                LocalBinding b = super.findRangeVariable(name);
                return b != null ? b : XPathParserPE.findOuterRangeVariable(name, scopes, env);
            }
        };
    }

    private static LetExpression let(String name, Expression value) {
        return new LetExpression(new StructuredQName("", "", name), value);
    }

    private String evaluate(Expression exp) throws XPathException {
        Item item = exp.evaluateItem(new Controller(config).newXPathContext());
        return item == null ? "()" : item.getStringValue();
    }

    @Test
    public void inlineFunctionsCaptureOuterVariablesAndAreCalled() throws Exception {
        LetExpression x = let("x", new StringLiteral("outer"));
        XQueryParserPE p = parser("function($a as xs:string) as item()* { $x }(\"ignored\")");
        p.declareRangeVariable(x);
        Expression fn = XPathParserPE.parseInlineFunction(p, scopes, new HashMap<>());
        x.setAction(XPathParserPE.parseDynamicFunctionCall(fn, null, p));
        assertEquals("outer", evaluate(x));
        assertTrue(scopes.isEmpty());
    }

    @Test
    public void placeholdersAndArrowsMakeCalls() throws Exception {
        XQueryParserPE p = parser("function($a, $b) { $b }(\"1\", ?)");
        Expression partial = XPathParserPE.parseDynamicFunctionCall(XPathParserPE.parseInlineFunction(p, scopes, new HashMap<>()), null, p);
        XPathContext c = new Controller(config).newXPathContext();
        Function f = (Function) partial.evaluateItem(c);
        assertEquals(1, f.getArity());
        assertEquals("2", f.call(c, new Sequence[]{new StringValue("2")}).iterate().next().getStringValue());

        LetExpression g = let("g", XPathParserPE.parseInlineFunction(parser("function($a, $b) { $a }"), scopes, new HashMap<>()));
        XQueryParserPE q = parser("=> $g(\"b\")");
        q.declareRangeVariable(g);
        g.setAction(XPathParserPE.parseArrowPostfix(new StringLiteral("a"), q));
        assertEquals("a", evaluate(g));

        try {
            evaluate(XPathParserPE.parseDynamicFunctionCall(
                    XPathParserPE.parseInlineFunction(parser("function($a) { $a }(\"1\", \"2\")"), scopes, new HashMap<>()), null,
                    parser("(\"1\", \"2\")")));
            fail();
        } catch (XPathException e) {
            assertEquals("XPTY0004", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void functionTypesAndReferences() throws Exception {
        SpecificFunctionType type = (SpecificFunctionType) XPathParserPE.parseFunctionItemType(
                parser("function(xs:string, item()*) as element()?"));
        assertEquals(2, type.getArgumentTypes().length);
        assertEquals(AnyFunctionType.getInstance(), XPathParserPE.parseFunctionItemType(parser("function(*)")));
        try {
            XPathParserPE.parseNamedFunctionReference(parser("fn:concat#1"));
            fail();
        } catch (XPathException e) {
            assertEquals("XPST0017", e.getErrorCodeLocalPart());
        }
    }
}
