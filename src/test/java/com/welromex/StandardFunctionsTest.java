/*
 * Calls standard functions by name through Example.call, using a retained static context and a
 * dynamic context from a fresh controller, and compares their results as rendered by Example.show.
 * Show joins the items with spaces. Function arguments are inline function items that
 * Example.inline builds from an arity and a lambda over the argument array. Error cases go through
 * fails, which returns the local part of the error code. Later tests set state on the shared
 * context before calling: the context item, a merge group iterator, the output URI, and
 * accumulators registered in the static context's package data.
 */
package com.welromex;

import static com.welromex.Example.call;
import static com.welromex.Example.computed;
import static com.welromex.Example.inline;
import static com.welromex.Example.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.MergeGroupingIterator;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/**
 * The standard functions that StandardFunctionsPE adds, looked up in the table that the start fills and called with
 * inline function items as their function arguments.
 */
public class StandardFunctionsTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final RetainedStaticContext rsc = new RetainedStaticContext(config, Configuration.XSLT);
    /**
     * Built on the same configuration, and reset with each test instance.
     */
    private final XPathContextMajor context = new Controller(config).newXPathContext();

    /**
     * Keeps the argument order; no arguments give an empty sequence.
     */
    private static Sequence strings(String... values) {
        StringValue[] items = new StringValue[values.length];
        for (int i = 0; i < values.length; i++) {
            items[i] = new StringValue(values[i]);
        }
        return new SequenceExtent(Arrays.asList(items));
    }

    private static Function joining() {
        // Concatenates its first argument then its second, so argument order shows in fold
        // results.
        return inline(2, a -> new StringValue(show(a[0]) + show(a[1])));
    }

    private String fails(String name, Sequence... args) throws Exception {
        try {
            call(rsc, context, name, args);
            // If the call succeeds, fail throws AssertionError, which the catch does not take, so
            // the null return is never reached.
            fail();
            return null;
        } catch (XPathException e) {
            return e.getErrorCodeLocalPart();
        }
    }

    @Test
    public void higherOrderFunctionsCallTheInlineFunctionsInOrder() throws Exception {
        Sequence words = strings("ccc", "a", "bb", "d");
        // Sort key is length: 3, 1, 2, 1 gives a and d at 1, then bb, then ccc. a stays before d
        // because fn:sort keeps input order for equal keys.
        assertEquals("a d bb ccc", show(call(rsc, context, "sort", words, inline(1, a -> new IntegerValue(show(a[0]).length())))));
        // fold-left builds ((("" + ccc) + a) + bb) + d, which is cccabbd.
        assertEquals("cccabbd", show(call(rsc, context, "fold-left", words, strings(""), joining())));
        // fold-right calls f(item, rest) from the end: ccc + (a + (bb + (d + ""))), again cccabbd.
        assertEquals("cccabbd", show(call(rsc, context, "fold-right", words, strings(""), joining())));
        // With the arguments swapped each step appends the item to the accumulated value: ((("" +
        // d) + bb) + a) + ccc, which is dbbaccc.
        assertEquals("dbbaccc", show(call(rsc, context, "fold-right", words, strings(""),
                inline(2, a -> new StringValue(show(a[1]) + show(a[0]))))));
        assertEquals("ccc bb", show(call(rsc, context, "filter", words,
                inline(1, a -> BooleanValue.get(show(a[0]).length() > 1)))));
        assertEquals("ccc ccc a a bb bb d d", show(call(rsc, context, "for-each", words, inline(1, a -> new SequenceExtent(
                Arrays.asList(a[0].head(), a[0].head()))))));
        // for-each-pair stops at the shorter input, so only two pairs are formed.
        assertEquals("ccc1 a2", show(call(rsc, context, "for-each-pair", words, strings("1", "2"), joining())));
        // apply passes the array's members as separate arguments.
        assertEquals("cccd", show(call(rsc, context, "apply", joining(),
                new SimpleArrayItem(Arrays.asList(new StringValue("ccc"), new StringValue("d"))))));
        // An array of one member for a function of arity 2 gives FOAP0001.
        assertEquals("FOAP0001", fails("apply", joining(), new SimpleArrayItem(Collections.singletonList(words))));
        // The predicate returns a string, not a boolean, which is a type error.
        assertEquals("XPTY0004", fails("filter", words, inline(1, a -> a[0])));
    }

    @Test
    public void functionItemsHaveArityAndNameAndAreLookedUp() throws Exception {
        QNameValue forEachPair = new QNameValue("fn", NamespaceConstant.FN, "for-each-pair");
        // function-lookup by name and arity returns a function item that can also be called
        // directly.
        Function f = (Function) call(rsc, context, "function-lookup", forEachPair, new IntegerValue(3));
        assertEquals("3", show(call(rsc, context, "function-arity", f)));
        assertEquals("fn:for-each-pair", show(call(rsc, context, "function-name", f)));
        assertEquals("x1 y2", show(f.call(context, new Sequence[]{strings("x", "y"), strings("1", "2"), joining()})));
        // Empty for the wrong arity, and for the same local name in no namespace.
        assertEquals("", show(call(rsc, context, "function-lookup", forEachPair, new IntegerValue(2))));
        assertEquals("", show(call(rsc, context, "function-lookup", new QNameValue("", "", "for-each-pair"), new IntegerValue(3))));
        // An inline function has no name but does report its arity.
        assertEquals("", show(call(rsc, context, "function-name", joining())));
        assertEquals("2", show(call(rsc, context, "function-arity", joining())));
    }

    @Test
    public void randomNumberGeneratorsRepeatForTheSameSeed() throws Exception {
        HashTrieMap first = (HashTrieMap) call(rsc, context, "random-number-generator", new IntegerValue(7));
        HashTrieMap again = (HashTrieMap) call(rsc, context, "random-number-generator", new IntegerValue(7));
        HashTrieMap other = (HashTrieMap) call(rsc, context, "random-number-generator", new IntegerValue(8));
        StringValue number = new StringValue("number");
        // The same seed gives the same number and a different seed gives a different one.
        assertEquals(show(first.get(number)), show(again.get(number)));
        assertNotEquals(show(first.get(number)), show(other.get(number)));
        double d = Double.parseDouble(show(first.get(number)));
        // The number lies in [0, 1).
        assertEquals(true, d >= 0 && d < 1);
        // next returns a new generator map with a different number.
        HashTrieMap next = (HashTrieMap) ((Function) first.get(new StringValue("next"))).call(context, new Sequence[0]);
        assertNotEquals(show(first.get(number)), show(next.get(number)));
        Sequence input = strings("a", "b", "c", "d", "e", "f");
        String permuted = show(((Function) first.get(new StringValue("permute"))).call(context, new Sequence[]{input}));
        assertEquals(permuted, show(((Function) again.get(new StringValue("permute"))).call(context, new Sequence[]{input})));
        // Spaces are removed and the letters sorted; "abcdef" shows the permutation holds each
        // input item exactly once.
        char[] sorted = permuted.replace(" ", "").toCharArray();
        Arrays.sort(sorted);
        assertEquals("abcdef", new String(sorted));
    }

    @Test
    public void copyOfAndSnapshotCopyTheNodeAndSnapshotItsAncestors() throws Exception {
        NodeInfo doc = Example.load(config, "examples/order.xml");
        // Document node to its first child, then the customer child, then that element's first
        // child node, which is the name element.
        NodeInfo name = doc.iterateAxis(AxisInfo.CHILD).next().iterateAxis(AxisInfo.CHILD,
                new NameTest(Type.ELEMENT, "", "customer", config.getNamePool())).next().iterateAxis(AxisInfo.CHILD).next();
        // copy-of gives a new node detached from its ancestors, so the root of the copy is the
        // name element itself.
        NodeInfo copy = (NodeInfo) call(rsc, context, "copy-of", name).head();
        assertNotSame(name, copy);
        assertEquals("<name>Ann</name>", Example.serialize(config, copy.getRoot()));
        context.setContextItem(name);
        // With no argument copy-of takes the context item.
        assertEquals("<name>Ann</name>", Example.serialize(config, (NodeInfo) call(rsc, context, "copy-of").head()));
        // snapshot keeps the node but also copies its ancestors, with their attributes, as its
        // root shows.
        NodeInfo snap = (NodeInfo) call(rsc, context, "snapshot", name).head();
        assertEquals("name", snap.getDisplayName());
        assertEquals("<order no=\"12\"><customer><name>Ann</name></customer></order>",
                Example.serialize(config, snap.getRoot()));
        // A snapshot of the order's no attribute: the root is order holding only that attribute.
        NodeInfo no = (NodeInfo) call(rsc, context, "snapshot", doc.iterateAxis(AxisInfo.CHILD).next().iterateAxis(AxisInfo.ATTRIBUTE).next()).head();
        assertEquals("no", no.getDisplayName());
        assertEquals("<order no=\"12\"/>", Example.serialize(config, no.getRoot()));
        // An atomic value passes through copy-of unchanged.
        assertEquals("7", show(call(rsc, context, "copy-of", new IntegerValue(7))));
    }

    @Test
    public void mergeGroupKeyAndOutputUriComeFromTheContext() throws Exception {
        // Before any merge group is set both functions raise errors, while current-output-uri
        // returns an empty result.
        assertEquals("XTDE3480", fails("current-merge-group"));
        assertEquals("XTDE3510", fails("current-merge-key"));
        assertEquals("", show(call(rsc, context, "current-output-uri")));
        Map<String, List<Item>> groups = new LinkedHashMap<String, List<Item>>();
        groups.put("east", Arrays.asList(new StringValue("e1"), new StringValue("e2")));
        groups.put("west", Collections.singletonList(new StringValue("w1")));
        // LinkedHashMap keeps insertion order, so the whole group comes out as east then west,
        // with 3 as the current key.
        context.setCurrentMergeGroupIterator(new MergeGroupingIterator(groups, Collections.<AtomicValue>singletonList(new IntegerValue(3))));
        context.setCurrentOutputUri("file:/out.xml");
        // The calls through the clean context still see the iterator and the URI set just before,
        // so these values carry into it.
        XPathContextMajor inner = context.newCleanContext();
        assertEquals("e1 e2 w1", show(call(rsc, inner, "current-merge-group")));
        assertEquals("w1", show(call(rsc, inner, "current-merge-group", new StringValue("west"))));
        assertEquals("3", show(call(rsc, inner, "current-merge-key")));
        assertEquals("file:/out.xml", show(call(rsc, inner, "current-output-uri")));
        // fails uses the outer context; a group name that the iterator does not hold gives
        // XTDE3490.
        assertEquals("XTDE3490", fails("current-merge-group", new StringValue("north")));
    }

    @Test
    public void accumulatorRulesApplyBeforeAndAfterTheChildrenByPriority() throws Exception {
        // a trace of the rules: "<" at the start of each element, "*" (priority 1) instead at the start of a
        // name, ">" at the end of each element, and "#" at the end of a city, declared last at the same priority
        UserFunctionParameter value = new UserFunctionParameter(new StructuredQName("", "", "value"), SequenceType.ANY_SEQUENCE);
        // The initial value is the empty string.
        Accumulator trace = new Accumulator(new StructuredQName("", "", "trace"), Literal.makeLiteral(new StringValue("")), false);
        NameTest name = new NameTest(Type.ELEMENT, "", "name", config.getNamePool());
        NameTest city = new NameTest(Type.ELEMENT, "", "city", config.getNamePool());
        trace.addRule(new AccumulatorRule(name, 1, false, value, computed(c -> new StringValue(show(c.evaluateLocalVariable(value)) + "*"))));
        trace.addRule(new AccumulatorRule(NodeKindTest.ELEMENT, 0, false, value, computed(c -> new StringValue(show(c.evaluateLocalVariable(value)) + "<"))));
        trace.addRule(new AccumulatorRule(NodeKindTest.ELEMENT, 0, true, value, computed(c -> new StringValue(show(c.evaluateLocalVariable(value)) + ">"))));
        // The expected strings show that one rule fires per node and phase: a name start gives "*"
        // only and a city end "#" only, never "<" or ">" as well.
        trace.addRule(new AccumulatorRule(city, 0, true, value, computed(c -> new StringValue(show(c.evaluateLocalVariable(value)) + "#"))));
        rsc.getPackageData().getAccumulatorRegistry().addAccumulator(trace);

        NodeInfo doc = Example.load(config, "examples/order.xml");
        NodeInfo customer = doc.iterateAxis(AxisInfo.CHILD).next().iterateAxis(AxisInfo.CHILD,
                new NameTest(Type.ELEMENT, "", "customer", config.getNamePool())).next();
        context.setContextItem(customer);
        // Before customer holds the marks of everything started earlier, including customer's own
        // "<". After customer adds "*" and ">" for name, "<" and "#" for city, then ">" for
        // customer itself.
        assertEquals("<<><", show(call(rsc, context, "accumulator-before", new StringValue("trace"))));
        // The name may be given plainly or in Q{}local form.
        assertEquals("<<><*><#>", show(call(rsc, context, "accumulator-after", new StringValue("Q{}trace"))));
        context.setContextItem(doc);
        // Before the document node only the initial empty value exists, since no element has
        // started.
        assertEquals("", show(call(rsc, context, "accumulator-before", new StringValue("trace"))));
        assertEquals("<<><*><#><><>>", show(call(rsc, context, "accumulator-after", new StringValue("trace"))));

        // An undeclared name, or a prefixed name p:trace, does not find the no-namespace
        // accumulator.
        assertEquals("XTDE3340", fails("accumulator-before", new StringValue("undeclared")));
        assertEquals("XTDE3340", fails("accumulator-after", new StringValue("p:trace")));
        // With an empty set of applicable accumulators for this tree, trace is declared but not
        // applicable, so the error is XTDE3362.
        context.getController().getAccumulatorManager().setApplicableAccumulators(doc.getTreeInfo(), Collections.<Accumulator>emptySet());
        assertEquals("XTDE3362", fails("accumulator-before", new StringValue("trace")));
        // An attribute as context item gives the type error XTTE3360.
        context.setContextItem(doc.iterateAxis(AxisInfo.CHILD).next().iterateAxis(AxisInfo.ATTRIBUTE).next());
        assertEquals("XTTE3360", fails("accumulator-before", new StringValue("trace")));
    }
}
