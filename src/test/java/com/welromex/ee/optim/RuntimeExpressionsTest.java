/*
 * Checks run-time expressions of the optim package, both interpreted and as byte code from the
 * enterprise compiler service. evaluate runs an expression in a fresh controller context with no
 * context item and joins the string values of its items with single spaces, so each result is
 * compared as one string. The switch and lookup tests compare both modes. The index and
 * multithreaded for-each tests call their classes directly.
 */
package com.welromex.ee.optim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.CompiledExpression;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ArrayIterator;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/** The rules that the run-time expressions rest on, interpreted and compiled to byte code. */
public class RuntimeExpressionsTest {

    /**
     * A new instance, and so a new configuration, is made for each test method, so turning
     * generation on in compiled does not reach other tests.
     */
    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    /**
     * Generation is switched on before the service is fetched, and the test fails unless the
     * service returns a CompiledExpression.
     */
    private Expression compiled(Expression exp) {
        exp.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XSLT));
        config.setConfigurationProperty(EnterpriseConfiguration.GENERATE_BYTE_CODE, true);
        Expression c = config.getCompilerService().compileToByteCode(exp);
        assertTrue(c instanceof CompiledExpression);
        return c;
    }

    /**
     * An empty result gives the empty string; items are joined by single spaces, so "1 2" means
     * two items.
     */
    private String evaluate(Expression exp) throws XPathException {
        XPathContextMajor context = new Controller(config).newXPathContext();
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = exp.iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    /**
     * Two cases share the value a, with actions "first a" and "second a", plus a default;
     * makeIndex runs after all values and actions are added, so its index covers both cases.
     */
    private static SwitchExpression switchOn(Expression subject) {
        SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
        info.collation = CodepointCollator.getInstance();
        info.commonlhs = subject;
        info.defaultAction = new StringLiteral("default");
        info.values.add(new StringValue("a"));
        info.actions.add(new StringLiteral("first a"));
        info.values.add(new StringValue("a"));
        info.actions.add(new StringLiteral("second a"));
        info.makeIndex();
        return new SwitchExpression(info);
    }

    @Test
    public void switchKeepsTheFirstOfRepeatedCasesAndTakesTheDefaultForAnEmptySubject() throws XPathException {
        // Subject a matches both cases but only the first action is taken; an empty subject
        // matches no case and takes the default, in both modes.
        for (boolean byteCode : new boolean[]{false, true}) {
            Expression a = switchOn(new StringLiteral("a"));
            Expression empty = switchOn(Literal.makeLiteral(EmptySequence.getInstance()));
            assertEquals("first a", evaluate(byteCode ? compiled(a) : a));
            assertEquals("default", evaluate(byteCode ? compiled(empty) : empty));
        }
        // Copying must not take over the children: after copy, the subject and otherwise
        // expressions still have the original switch as their parent.
        SwitchExpression a = switchOn(new StringLiteral("a"));
        a.copy();
        assertSame(a, a.getSubjectExpression().getParentExpression());
        assertSame(a, a.getOtherwiseExpression().getParentExpression());
    }

    /**
     * Binds variable a to the given items and looks up an empty sequence of keys in it with the
     * codepoint comparer.
     */
    private static Expression lookup(Item... base) {
        LetExpression let = new LetExpression(new StructuredQName("", "", "a"), Literal.makeLiteral(new SequenceExtent(List.of(base))));
        let.setAction(new IndexedLookupExpression(new LocalVariableReference(let), Literal.makeLiteral(EmptySequence.getInstance()),
                CodepointCollatingComparer.getInstance()));
        return let;
    }

    @Test
    public void anEmptyLookupFindsNothing() throws XPathException {
        Expression exp = lookup(new StringValue("x"));
        // With no keys to look for, the lookup yields one item whose string is false, both
        // interpreted and compiled.
        assertEquals("false", evaluate(exp));
        assertEquals("false", evaluate(compiled(lookup(new StringValue("x")))));
    }

    @Test
    public void theIndexFindsEveryItemHavingTheKeyInSequenceOrder() throws XPathException {
        // The index over b, a, b is built from an iterator; the key of each item is the item
        // atomized, so looking up b gives both b items in input order and then null.
        IndexedValue value = new IndexedValue(new SequenceExtent(List.of(new StringValue("b"), new StringValue("a"),
                new StringValue("b"))).iterate());
        XPathContextMajor context = new Controller(config).newXPathContext();
        Expression use = new net.sf.saxon.expr.Atomizer(new net.sf.saxon.expr.ContextItemExpression());
        SequenceIterator found = value.findItems(use, new StringValue("b").iterate(), true, false,
                CodepointCollatingComparer.getInstance(), context);
        assertEquals("b", found.next().getStringValue());
        assertEquals("b", found.next().getStringValue());
        assertEquals(null, found.next());
        // Positions are counted from 0: start 3 with length 2 lies past the single item and gives
        // nothing, while start -1 with length 2 spans positions -1 and 0, and only position 0
        // exists, so one item.
        IndexedValue exact = new IndexedValue(new ArrayIterator(new Item[]{new StringValue("a")}, 0, 1));
        assertEquals(0, exact.subsequence(3, 2).getLength());
        assertEquals(1, exact.subsequence(-1, 2).getLength());
        // An integer key against string items is a type error, XPTY0004, rather than a lookup that
        // finds nothing.
        try {
            value.findItems(use, new IntegerValue(2).iterate(), true, false, CodepointCollatingComparer.getInstance(), context);
            fail();
        } catch (XPathException e) {
            assertEquals("XPTY0004", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void threadsKeepTheInputOrderWhenLaterItemsFinishFirstAndRefuseANonInteger() throws XPathException {
        // Inputs are the integers 1 to 20, and the expected output is "1 2 … 20" in that order.
        List<Item> numbers = new ArrayList<Item>();
        StringBuilder expected = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            numbers.add(new IntegerValue(i));
            expected.append(i == 1 ? "" : " ").append(i);
        }
        // Item n sleeps 40 − 2 × n milliseconds, so item 1 waits 38 ms and item 20 waits 0 ms;
        // later items finish first, and the output can stay in order only if results are put back
        // by input position.
        Expression slowFirst = new Expression() {
            public SequenceIterator iterate(XPathContext context) throws XPathException {
                Item item = context.getContextItem();
                try {
                    Thread.sleep(40 - 2 * ((IntegerValue) item).longValue());
                } catch (InterruptedException e) {
                    throw new XPathException(e);
                }
                return item.iterate();
            }

            public Expression copy() {
                return this;
            }
        };
        Expression select = Literal.makeLiteral(new SequenceExtent(numbers));
        // The thread count is the string "4"; the string "4.0" is refused with a message
        // containing "not an integer", even though its value is whole.
        assertEquals(expected.toString(), evaluate(new MultithreadedForEach(select, slowFirst, false, new StringLiteral("4"))));
        try {
            evaluate(new MultithreadedForEach(select, slowFirst, false, new StringLiteral("4.0")));
            fail();
        } catch (XPathException e) {
            assertTrue(e.getMessage().contains("not an integer"));
        }
    }
}
