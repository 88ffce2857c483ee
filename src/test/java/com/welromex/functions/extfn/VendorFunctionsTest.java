package com.welromex.functions.extfn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.welromex.config.EnterpriseConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.Version;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.AnalyzeString;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.Test;

/**
 * The vendor functions, bound by name and arity through the library that the configuration returns.
 */
public class VendorFunctionsTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final QueryModule env = new QueryModule(config);
    private final NodeInfo doc = (NodeInfo) call("parse", "<r><i p='3'>b</i><i p='10'>a</i><i p='10'>c</i><i>d</i></r>").itemAt(0);

    private interface Body {
        Sequence call(Sequence[] args) throws XPathException;
    }

    private static Function fn(int arity, Body body) {
        return new CallableFunction(arity, "test function", (context, args) -> body.call(args));
    }

    /** The key function: the value of the attribute p, or () */
    private static final Function BY_P = fn(1, a -> {
        NodeInfo e = (NodeInfo) a[0].iterate().next();
        AxisIterator atts = e.iterateAxis(AxisInfo.ATTRIBUTE);
        NodeInfo att = atts.next();
        return att == null ? new SequenceExtent(new ArrayList<Item>()) : new UntypedAtomicValue(att.getStringValue());
    });

    /** Bind a vendor function as the host's parser would and evaluate it with the document as context item. */
    private SequenceExtent call(Object name, Object... args) {
        Expression[] exps = new Expression[args.length];
        for (int i = 0; i < args.length; i++) {
            exps[i] = args[i] instanceof Expression ? (Expression) args[i] : args[i] instanceof String
                    ? new StringLiteral((String) args[i]) : Literal.makeLiteral((GroundedValue) args[i]);
        }
        StructuredQName qName = name instanceof String ? new StructuredQName("", NamespaceConstant.SAXON, (String) name)
                : (StructuredQName) name;
        try {
            Expression exp = config.getVendorFunctionLibrary().bind(new SymbolicName(158, qName, args.length), exps, env);
            XPathContextMajor context = new Controller(config).newXPathContext();
            context.setContextItem(doc);
            return new SequenceExtent(exp.iterate(context));
        } catch (XPathException e) {
            throw new IllegalStateException(e.getErrorCodeLocalPart() + " " + e.getMessage());
        }
    }

    /** The string values of the items, space-separated. */
    private static String strings(Sequence value) throws XPathException {
        StringBuilder sb = new StringBuilder();
        for (Item item : Sort.items(value)) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    private void fails(String code, Object name, Object... args) {
        try {
            call(name, args);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(code));
        }
    }

    private SequenceExtent items() {
        return call("evaluate", "./r/i");
    }

    @Test
    public void aggregatesCompareNumbersAsNumbersAndSkipEmptyKeys() throws Exception {
        assertEquals("a c", strings(call("highest", items(), BY_P)));
        assertEquals("a", strings(call("lowest", items())));
        assertEquals("d b a c", strings(call("sort", items(), BY_P)));
        assertEquals("a c b d", strings(call("sort", items(), fn(1, a -> {
            Item p = BY_P.call(null, a).iterate().next();
            return new UntypedAtomicValue(p == null ? "x" : p.getStringValue());
        }))));
        assertEquals("b a c", strings(call("leading", items(), fn(1, a -> BooleanValue.get(BY_P.call(null, a).iterate().next() != null)))));
    }

    @Test
    public void mapsGroupItemsByKey() throws Exception {
        HashTrieMap index = (HashTrieMap) call("index", items(), BY_P).itemAt(0);
        assertEquals(2, index.size());
        assertEquals("a c", strings(index.get(new StringValue("10"))));
        HashTrieMap keys = (HashTrieMap) call("key-map", items(), "p").itemAt(0);
        assertEquals("b", strings(keys.call(null, new Sequence[]{new UntypedAtomicValue("3")})));
        assertNull(keys.get(new IntegerValue(3)));
    }

    @Test
    public void deepEqualFlags() throws Exception {
        Item a = call("parse", "<a> <b x='1'/><!--c--></a>").itemAt(0);
        Item b = call("parse", "<a><b x='1'/></a>").itemAt(0);
        assertEquals("true", strings(call("deep-equal", a, b, "w")));
        assertEquals("false", strings(call("deep-equal", a, b, "")));
        assertEquals("false", strings(call("deep-equal", a, b, "wc")));
    }

    @Test
    public void parseAndSerialize() throws Exception {
        NodeInfo format = ((NodeInfo) call("parse", "<output omit-xml-declaration='yes' indent='no'/>").itemAt(0))
                .iterateAxis(AxisInfo.CHILD).next();
        assertEquals("<a><b/></a>", strings(call("serialize", call("parse", "<a><b/></a>"), format)));
        NodeInfo html = (NodeInfo) call("parse-html", "<p>x<br>y").itemAt(0);
        NodeInfo root = html.iterateAxis(AxisInfo.CHILD).next();
        assertEquals("html http://www.w3.org/1999/xhtml", root.getLocalPart() + " " + root.getURI());
        fails("FODC0006", "parse", "<unclosed>");
    }

    @Test
    public void filesGiveDatesAndDirectories() throws Exception {
        File file = File.createTempFile("vendor", ".xml");
        file.deleteOnExit();
        assertTrue(file.setLastModified(1000000000000L));
        assertEquals("2001-09-09T01:46:40Z", strings(call("last-modified", file.toURI().toString())));
        assertEquals("", strings(call("last-modified", doc)));
        Function baseDir = config.getVendorFunctionLibrary().getFunctionItem(new SymbolicName(158, EXPathFileBaseDir.qName, 0), env);
        assertEquals("", strings(baseDir.call(new Controller(config).newXPathContext(), new Sequence[0])));
        env.setBaseURI(file.toURI().toString());
        assertEquals(file.getParent() + File.separator, strings(call(EXPathFileBaseDir.qName)));
    }

    @Test
    public void sendMailToTheLocalServer() throws Exception {
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        server.start();
        int port = server.getSmtp().getPort();
        try {
            assertEquals("true", strings(call("send-mail", "127.0.0.1", new IntegerValue(port), "from@example.com",
                    "to@example.com", "Stock", "3 items")));
            assertEquals("Stock", server.getReceivedMessages()[0].getSubject());
        } finally {
            server.stop();
        }
        fails("FOER0000", "send-mail", "127.0.0.1", new IntegerValue(port), "a@example.com",
                "b@example.com", "s", "b");
    }

    @Test
    public void functionAndTryAreResolvedByTheLibrary() throws Exception {
        Function concat = (Function) call("function", "concat", new IntegerValue(2)).itemAt(0);
        assertEquals("ab", strings(concat.call(null, new Sequence[]{new StringValue("a"), new StringValue("b")})));
        fails("XPST0017", "function", "concat", new IntegerValue(1));
        fails("null The first argument", "function", new ContextItemExpression(), new IntegerValue(2));
        fails("null Call to function must have at most 2", "function", "concat", new IntegerValue(2), "x");
        Expression failing = config.getVendorFunctionLibrary().bind(new SymbolicName(158,
                new StructuredQName("", NamespaceConstant.SAXON, "parse"), 1), new Expression[]{new StringLiteral("<x")}, env);
        assertEquals("fallback", strings(call("try", failing, "fallback")));
        assertNull(config.getVendorFunctionLibrary().bind(new SymbolicName(158,
                new StructuredQName("", NamespaceConstant.SAXON, "no-such"), 1), new Expression[]{new StringLiteral("")}, env));
    }

    @Test
    public void analyzeStringIsLicensedAndSplitsBehindTheCheck() throws Exception {
        Function matching = fn(2, a -> new StringValue("[" + strings(a[0]) + ":" + strings(a[1]) + "]"));
        Function nonMatching = fn(1, a -> new StringValue("(" + strings(a[0]) + ")"));
        try {
            call("analyze-string", "a1-b2!", "([a-z])([0-9])", matching, nonMatching);
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("analyze-string"));
        }
        // what AnalyzeStringFunction's rewrite builds just after its licence check
        VendorFunctionLibrary lib = config.getVendorFunctionLibrary();
        Expression m = lib.makeSaxonFunction("call", new Expression[]{Literal.makeLiteral(matching),
                new ContextItemExpression(), new AnalyzeStringFunction.RegexGroupSequence()}, env);
        Expression n = lib.makeSaxonFunction("call", new Expression[]{Literal.makeLiteral(nonMatching),
                new ContextItemExpression()}, env);
        List<String> warnings = new ArrayList<String>();
        Expression as = new AnalyzeString(new StringLiteral("a1-b2!"), new StringLiteral("([a-z])([0-9])"),
                new StringLiteral(""), m, n, Version.platform.compileRegularExpression("([a-z])([0-9])", "", "XP30", warnings));
        assertEquals("[a1:a 1] (-) [b2:b 2] (!)", strings(new SequenceExtent(as.iterate(new Controller(config).newXPathContext()))));
    }

    @Test
    public void evaluateQueriesAndStylesheets() throws Exception {
        assertEquals("b a c d", strings(call("evaluate", "./r/i")));
        assertEquals(".", strings(call("evaluate-node", call("parse", "<e>.</e>").itemAt(0))));
        assertEquals("bacd", strings(call("eval", call("expression", "./r"))));
        assertEquals("bacd", strings(call("query", call("compile-query", "./r"), doc)));
        Item xslt = call("parse", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><n><xsl:value-of select='count(//i)'/></n></xsl:template></xsl:stylesheet>").itemAt(0);
        assertEquals("4", strings(call("transform", call("compile-stylesheet", xslt), doc)));
        fails("XPST0008", "evaluate", "$undeclared");
    }
}
