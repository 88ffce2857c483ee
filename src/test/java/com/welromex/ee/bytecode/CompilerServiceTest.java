/*
 * Checks that expressions passed through the enterprise configuration's compiler service come back
 * as CompiledExpression and give the same items, or the same error codes, as interpreted
 * evaluation. Each test builds a Saxon expression tree by hand and passes it to compile, which
 * attaches a retained static context, compiles it and asserts the wrapper type. run then evaluates
 * it against a fresh controller context whose context item is the parsed orders document.
 * assertError expects evaluation to fail with a given local error code. The constructor switches
 * byte code generation on, and the last test switches it on and off itself.
 */
package com.welromex.ee.bytecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.Example;
import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.functions.hof.CoercedFunction;
import com.welromex.functions.hof.FunctionSequenceCoercer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/** Expressions compiled to byte code by the compiler service of the enterprise configuration (J18). */
public class CompilerServiceTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own configuration,
     * and property changes made in one test do not reach the others.
     */
    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final CompilerService service;
    private final NodeInfo doc;

    /**
     * Generation is switched on before the compiler service is fetched; the orders document is
     * parsed once into a tiny tree and used as the context item of every run; the path is
     * relative, so it resolves against the working directory.
     */
    public CompilerServiceTest() throws XPathException {
        config.setConfigurationProperty(EnterpriseConfiguration.GENERATE_BYTE_CODE, true);
        service = config.getCompilerService();
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new File("examples/orders.xml")), builder, new ParseOptions());
        doc = builder.getCurrentRoot();
    }

    @Test
    public void bytecodeJobAgreesWithTheInterpreter() throws Exception {
        // The job's output comes in groups of three lines: a first line, then the byte code
        // result, then the interpreted result; 24 lines means eight groups.
        String[] lines = Example.run("bytecode", "examples/orders.xml").split("\n");
        assertEquals(24, lines.length);
        // Both labels are 14 characters long, so stripping them leaves the two results with the
        // same leading space, and each pair must match exactly, error messages included.
        for (int i = 0; i < lines.length; i += 3) {
            assertEquals(lines[i + 1].substring("  byte code:  ".length()), lines[i + 2].substring("  interpreted:".length()));
        }
        // Index 4 = 3 × 1 + 1 is the byte code result of the second group: three order elements
        // serialized with their customer and quantity attributes.
        assertEquals("  byte code:   <order customer=\"alice\" quantity=\"3\"/> <order customer=\"alice\" quantity=\"2\"/> "
                + "<order customer=\"carol\" quantity=\"7\"/>", lines[4]);
        // Index 10 = 3 × 3 + 1 is the fourth group's byte code result; the next four groups must
        // each fail, and the loop above has already required the interpreter to print the same
        // text.
        assertEquals("  byte code:   3", lines[10]);
        assertTrue(lines[13].startsWith("  byte code:   error XTDE1260"));
        assertTrue(lines[16].startsWith("  byte code:   error XTDE1270"));
        assertTrue(lines[19].startsWith("  byte code:   error FORG0001"));
        assertTrue(lines[22].startsWith("  byte code:   error XPTY0004"));
    }

    /**
     * The assertion makes any test fail if the service returns something other than a
     * CompiledExpression, so every later check is known to run compiled code.
     */
    private Expression compile(Expression exp) {
        exp.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XSLT));
        Expression compiled = service.compileToByteCode(exp);
        assertTrue(compiled instanceof CompiledExpression);
        return compiled;
    }

    /**
     * A new controller per call means no state carries over between runs; all items are drained
     * into a list, so errors raised lazily during iteration surface here too.
     */
    private List<Item> run(Expression exp) throws XPathException {
        XPathContextMajor context = new Controller(config).newXPathContext();
        context.setContextItem(doc);
        List<Item> items = new ArrayList<Item>();
        SequenceIterator iter = exp.iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            items.add(item);
        }
        return items;
    }

    /**
     * A successful run reaches fail, whose AssertionError is not an XPathException, so the catch
     * does not swallow it; only an XPathException with exactly this local code passes.
     */
    private void assertError(String code, Expression compiled) {
        try {
            run(compiled);
            fail("expected " + code);
        } catch (XPathException e) {
            assertEquals(code, e.getErrorCodeLocalPart());
        }
    }

    /**
     * The three arguments of the key call are the key name, the values to look up, and the top
     * node that bounds the search; the function is bound to the given key manager.
     */
    private Expression key(KeyManager keys, String name, Expression values, Expression top) {
        return compile(new SystemFunctionCall(new KeyFn(keys), new StringLiteral(name), values, top));
    }

    @Test
    public void keyFindsTheNodesOfEachValueInDocumentOrderWithinTheSubtree() throws Exception {
        // Key c matches order elements and uses their customer attribute as the key value.
        KeyManager keys = new KeyManager();
        keys.addKeyDefinitionSet(new KeyDefinitionSet(new StructuredQName("", "", "c"),
                new NameTest(Type.ELEMENT, "", "order", config.getNamePool()),
                new AxisExpression(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", "customer", config.getNamePool()))));
        // Values carol, alice, carol give quantities 3, 2, 7: each order appears once, the
        // repeated carol adds nothing, and the alice orders come first although carol was asked
        // for first.
        List<Item> found = run(key(keys, "c", Literal.makeLiteral(new SequenceExtent(
                List.of(new StringValue("carol"), new StringValue("alice"), new StringValue("carol")))), new ContextItemExpression()));
        assertEquals(List.of("3", "2", "7"), quantities(found));
        // With the second alice order as the top node, only its subtree is searched, so the other
        // alice order, quantity 3, is left out.
        NodeInfo second = (NodeInfo) found.get(1);
        assertEquals(List.of("2"), quantities(run(key(keys, "c", new StringLiteral("alice"), Literal.makeLiteral(second)))));
        // A value that no order has gives an empty result, not an error.
        assertEquals(List.of(), run(key(keys, "c", new StringLiteral("dave"), new ContextItemExpression())));
        // Both an undefined key name and a string that is not a valid name, since 1c starts with a
        // digit, raise XTDE1260.
        assertError("XTDE1260", key(keys, "d", new StringLiteral("alice"), new ContextItemExpression()));
        assertError("XTDE1260", key(keys, "1c", new StringLiteral("alice"), new ContextItemExpression()));
        // An orphan element has no parent, so its tree has no document node at the root, and using
        // it as the top node raises XTDE1270.
        Orphan element = new Orphan(config);
        element.setNodeKind(Type.ELEMENT);
        assertError("XTDE1270", key(keys, "c", new StringLiteral("alice"), Literal.makeLiteral(element)));
        // With no context item, the top node cannot be found; the error is expected from iterate
        // itself, before any item is read.
        try {
            key(keys, "c", new StringLiteral("alice"), new ContextItemExpression()).iterate(new Controller(config).newXPathContext());
            fail();
        } catch (XPathException e) {
            assertEquals("XTDE1270", e.getErrorCodeLocalPart());
        }
    }

    /**
     * Turns a list of found orders into their quantity attribute strings, so results can be
     * compared as plain lists.
     */
    private static List<String> quantities(List<Item> orders) {
        List<String> q = new ArrayList<String>();
        for (Item order : orders) {
            q.add(((NodeImpl) order).getAttributeValue("", "quantity"));
        }
        return q;
    }

    /**
     * A minimal function item of the given arity whose call returns the number of arguments it
     * received, so a test can see how many arguments reached it; its type and name are null.
     */
    private static Function functionOfArity(int arity) {
        return new AbstractFunction() {
            public int getArity() {
                return arity;
            }

            public FunctionItemType getFunctionItemType() {
                return null;
            }

            public StructuredQName getFunctionName() {
                return null;
            }

            public String getDescription() {
                return "f";
            }

            public Sequence call(XPathContext context, Sequence[] args) {
                return new Int64Value(args.length);
            }
        };
    }

    @Test
    public void coercerCoercesEachFunctionAndRefusesOtherItemsAndArities() throws Exception {
        // Target type: one argument of any sequence, returning any sequence; the role names filter
        // for use in diagnostics.
        SpecificFunctionType unary = new SpecificFunctionType(new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE);
        RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.FUNCTION, "filter", 1);
        List<Item> coerced = run(compile(new FunctionSequenceCoercer(Literal.makeLiteral(
                new SequenceExtent(List.of(functionOfArity(1), functionOfArity(1)))), unary, role)));
        // Each function in the input is wrapped, and the wrapper reports the target type as its
        // own.
        assertEquals(2, coerced.size());
        assertSame(unary, ((CoercedFunction) coerced.get(1)).getFunctionItemType());
        // Calling the wrapper with one argument reaches the original, which returns the argument
        // count, 1.
        assertEquals("1", ((Function) coerced.get(0)).call(null, new Sequence[]{new StringValue("x")}).iterate().next()
                .getStringValue());
        // One function of arity 2 among arity-1 functions fails the whole sequence with XPTY0004,
        // as does a string that is no function at all; an empty input gives an empty result.
        assertError("XPTY0004", compile(new FunctionSequenceCoercer(Literal.makeLiteral(
                new SequenceExtent(List.of(functionOfArity(1), functionOfArity(2)))), unary, role)));
        assertError("XPTY0004", compile(new FunctionSequenceCoercer(new StringLiteral("f"), unary, role)));
        assertEquals(List.of(), run(compile(new FunctionSequenceCoercer(Literal.makeLiteral(
                new SequenceExtent(List.of())), unary, role))));
    }

    @Test
    public void castConvertsOrRaisesTheErrorOfTheConversion() throws Exception {
        // Casting to integer accepts surrounding whitespace, so " 42 " gives 42, and casting that
        // value back to string gives "42" without the spaces.
        Item value = run(compile(new CastExpression(new StringLiteral(" 42 "), BuiltInAtomicType.INTEGER, false))).get(0);
        assertEquals(42, ((Int64Value) value).longValue());
        assertEquals("42", run(compile(new CastExpression(Literal.makeLiteral(value), BuiltInAtomicType.STRING, false)))
                .get(0).getStringValue());
        // "4.2" is not a valid integer lexical form, so the cast raises FORG0001 rather than
        // truncating.
        assertError("FORG0001", compile(new CastExpression(new StringLiteral("4.2"), BuiltInAtomicType.INTEGER, false)));
        assertError("XPTY0004", compile(new CastExpression(new StringLiteral("42"), BuiltInAtomicType.DOUBLE, false)));
        // The last constructor argument is true, so an empty operand casts to an empty result
        // instead of an error.
        assertEquals(List.of(), run(compile(new CastExpression(Literal.makeLiteral(new SequenceExtent(List.of())),
                BuiltInAtomicType.INTEGER, true))));
    }

    @Test
    public void expressionWithoutCompilerIsHandedToTheInterpreter() throws Exception {
        // A child axis step with a null node test; the count of one relies on the orders document
        // root having a single child, and the compiled and interpreted results must be the same
        // nodes.
        Expression step = new AxisExpression(AxisInfo.CHILD, null);
        Expression compiled = compile(step);
        assertEquals(run(step), run(compiled));
        assertEquals(1, run(compiled).size());
        // With no context item set, the compiled step must raise XPDY0002 as the interpreter does,
        // and it must do so as soon as iterate is called.
        XPathContextMajor noFocus = new Controller(config).newXPathContext();
        try {
            compiled.iterate(noFocus);
            fail();
        } catch (XPathException e) {
            assertEquals("XPDY0002", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void compiledExpressionHandsTheRestToTheOriginal() throws Exception {
        // The wrapper answers static questions from the cast it wraps: item type, cardinality,
        // name and retained static context match, and a copy is a plain CastExpression again
        // rather than compiled code.
        CastExpression cast = new CastExpression(new StringLiteral("7"), BuiltInAtomicType.INTEGER, true);
        Expression compiled = compile(cast);
        assertSame(cast, ((CompiledExpression) compiled).getOriginalExpression());
        assertSame(BuiltInAtomicType.INTEGER, compiled.getItemType());
        assertEquals(cast.getCardinality(), compiled.getCardinality());
        assertEquals("CastExpression", compiled.getExpressionName());
        assertTrue(compiled.copy() instanceof CastExpression);
        assertSame(cast.getRetainedStaticContext(), compiled.getRetainedStaticContext());
        // evaluateItem needs no context item here because the operand is a literal; "7" is cast to
        // integer 7, whose string is "7".
        assertEquals("7", compiled.evaluateItem(new Controller(config).newXPathContext()).getStringValue());
    }

    @Test
    public void functionAndTemplateBodiesAreCompiledOnlyWhenByteCodeGenerationIsOn() throws Exception {
        // The same checks run with generation on and then off; the configuration belongs to this
        // instance, so turning it off does not affect other tests.
        for (boolean on : new boolean[]{true, false}) {
            config.setConfigurationProperty(EnterpriseConfiguration.GENERATE_BYTE_CODE, on);
            UserFunction function = new UserFunction();
            function.setParameterDefinitions(new UserFunctionParameter[0]);
            Expression body = new StringLiteral("body");
            body.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XSLT));
            function.setBody(body);
            // After type checking, the function body is compiled only when generation is on; in
            // both cases calling the function with no arguments returns the literal "body".
            function.typeCheck(new ExpressionVisitor());
            assertEquals(on, function.getBody() instanceof CompiledExpression);
            assertEquals("body", function.call(new Controller(config).newXPathContext(), new Sequence[0]).iterate().next()
                    .getStringValue());
            // The template gets the local literal, which is never the compiled body; after the
            // rule is added to a new unnamed mode and rankings are computed, the template body
            // must be compiled exactly when generation is on.
            TemplateRule template = new TemplateRule();
            template.setBody(body);
            SimpleMode mode = config.makeMode(Mode.UNNAMED_MODE_NAME, config.getDefaultXsltCompilerInfo());
            mode.addRule(new NodeTestPattern(NodeKindTest.ELEMENT), template, 1, 0, 0);
            mode.computeRankings();
            assertEquals(on, template.getBody() instanceof CompiledExpression);
        }
    }
}
