/*
 * Runs the stream job on order.xml once, before any test. Its standard output goes into output and
 * its standard error into warnings. Each test then looks for its own parts with startsWith or
 * contains, so the tests neither depend on one another nor on their order. Two tests stand apart.
 * One builds a streamable mode and template rule by hand and streams order.xml through
 * Example.streamed. The other runs the job on a second document to show that every body still runs
 * to its end.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.xslt3.instruct.Accumulator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.type.Type;

import org.junit.BeforeClass;
import org.junit.Test;

/** The job stream (J19, J21, J22's pull mode) as the example runs it. */
public class ExampleStreamJobTest {

    /**
     * Each child of order with its string value. The value of customer joins the text of its name
     * and city.
     */
    private static final String CHILDREN = "id 7\ncustomer AnnOslo\nitem pen\nnote urgent\n";
    /**
     * For each child, the tags accumulator's value before and after it, with its string value in
     * between.
     */
    private static final String COUNTED = "id: tags before 2, text 7, after 3\ncustomer: tags before 4, text AnnOslo, after 9\n"
            + "item: tags before 10, text pen, after 11\nnote: tags before 12, text urgent, after 13\n";
    /**
     * The root element as copy-of . serialises it. The same text is checked again in pull mode.
     */
    private static final String COPY = "<order no=\"12\"><id>7</id><customer><name>Ann</name><city>Oslo</city></customer>"
            + "<item>pen</item><note>urgent</note></order>";

    private static String output;
    private static String warnings;

    @BeforeClass
    public static void runJob() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.err is replaced only for the run and restored in finally, so a failing job never
        // leaves it redirected for other tests.
        System.setErr(new PrintStream(bytes, true, "UTF-8"));
        try {
            // The added newline makes the last line end in \n like all the others.
            // pullModeGivesTheSameItems relies on this when it compares against COUNTED, whose
            // last line ends in \n.
            output = Example.run("stream", "examples/order.xml") + "\n";
        } finally {
            System.setErr(err);
        }
        warnings = bytes.toString("UTF-8");
    }

    @Test
    public void streamCopiesTheDocumentAndWritesEachChildAndRejectsAReadingTwice() {
        assertTrue(output.startsWith("copy-of .:\n" + COPY + "\nfor each child of the root, its name and string value:\n"
                + CHILDREN));
        // The body reads the children twice, so the streamability analysis rejects it with
        // XTSE3430 and names both consuming ForEach operands.
        assertTrue(output.contains("a body that reads the children twice: XTSE3430 The body of the xsl:stream instruction "
                + "is not streamable\n  *  There is more than one consuming operand: {ForEach} and {ForEach}"));
        // With the fallback property set, the same body runs without streaming, so the children
        // appear twice. The warnings checked below record the fallback.
        assertTrue(output.contains("the same body, with the streaming-fallback property set:\n" + CHILDREN + CHILDREN));
        assertTrue(warnings.startsWith("Warning: The body of the xsl:stream instruction is not streamable"));
        assertTrue(warnings.contains("Falling back to non-streaming implementation"));
    }

    @Test
    public void streamedAccumulatorGivesItsValuesOnStreamedAndCopiedNodes() {
        assertTrue(output.contains("(use-accumulators=\"tags\"):\n" + COUNTED));
        // Nodes copied by copy-of keep the accumulator values of the streamed nodes they came
        // from, but this line prints no text for them.
        assertTrue(output.contains("the accumulator on the nodes copied by copy-of .:\nid: tags before 2, after 3\n"
                + "customer: tags before 4, after 9\nitem: tags before 10, after 11\nnote: tags before 12, after 13\n"));
        // Asking for an accumulator that is not listed in use-accumulators fails with XTDE3362.
        assertTrue(output.contains("accumulator-before() of an accumulator not in use-accumulators: XTDE3362 "));
    }

    @Test
    public void constructsOnStreamedInput() {
        assertTrue(output.contains("snapshot(item) of the root element, from its root: <order no=\"12\"><item>pen</item></order>\n"));
        assertTrue(output.contains("(the trace on the standard error stream): id customer item note \n"));
        // The trace is written to standard error, so it is looked for in warnings rather than
        // output.
        assertTrue(warnings.contains("trace 0: child: open\ntrace 0: child: startElement: id\ntrace 0: child: endElement: id\n"));
        assertTrue(output.contains("sorted by name:\n<customer><name>Ann</name><city>Oslo</city></customer><id>7</id><item>pen</item>"
                + "<note>urgent</note>\n"));
        assertTrue(output.contains("fork: for-each * (its name), copy-of item, on the root element: id customer item note <item>pen</item>\n"));
        // Only one branch of xsl:fork may return streamed nodes, so two such branches make the
        // body not streamable.
        assertTrue(output.contains("a fork whose two branches both return streamed nodes: XTSE3430 The body of the xsl:stream instruction "
                + "is not streamable\n  *  At most one branch of the xsl:fork may return streamed nodes\n"));
        assertTrue(output.contains("on the root element: id 2, customer 10, item 14, note 18, total 18\n"));
        assertTrue(output.contains("choose: when @no = '12' copy-of item, on the root element: <item>pen</item>\n"
                + "choose: when @no = '13' copy-of item, on the root element: otherwise: no 13\n"));
        assertTrue(output.contains("copy (of the root element) with copy-of item inside: <order><item>pen</item></order>\n"
                + "an element names (on the root element) with for-each * (its name) inside: <names>id customer item note </names>\n"));
        assertTrue(output.contains("copy-of item inside (on the root element): <found><item>pen</item></found>\n"
                + "where-populated around an element found with copy-of price inside (on the root element): \n"));
        // The copied text nodes are adjacent in the copy, so they merge into a single text node.
        assertTrue(output.contains("copy-of the text nodes of the root element, adjacent ones merged: 1 text node, 7AnnOslopenurgent\n"));
        assertTrue(output.contains("result-document with copy-of item (on the root element), the second file written: <item>pen</item>\n"));
        assertTrue(output.contains("texts: count(descendant::text()) } on the root element, its entries: [children: 4, texts: 5]\n"));
        assertTrue(output.contains("group-adjacent by the length of the name: [id] [customer] [item note] \n"
                + "the same, group-starting-with customer: [id] [customer item note] \nthe same, group-ending-with item: [id customer item] [note] \n"
                + "the same, copy-of . (the first of each group, read from the stream): <id>7</id><note>urgent</note>\n"));
        // Binding the children to a variable and then iterating over it gives the same names as
        // iterating over the children directly.
        assertTrue(output.contains("let $c := * return for-each $c (its name), on the root element: id customer item note \n"));
    }

    @Test
    public void templateRulesWithNextMatchAndApplyImportsOnStreamedInputAndARuleNotStreamable() {
        assertTrue(output.contains("with warnings on the standard error stream): 7[customer:namecity][item, next-match: pen]"
                + "[note, apply-imports: urgent]\n"));
        // The root element and id have no matching template rule, so the rule set that logs
        // warnings names each of them by path before the built-in action runs.
        assertTrue(warnings.contains("Warning: No user-defined template rule matches the node /order\n"
                + "Warning: No user-defined template rule matches the node /order/id\n"));
        assertTrue(output.contains("a template rule that reads the children twice, in a streamable mode: XTSE3430 Template rule is not "
                + "streamable\n  the analysis: [There is more than one consuming operand: {CopyOf} and {CopyOf}, both on line -1]\n"));
    }

    @Test
    public void builtInRulesThatOnNoMatchSelectsOnStreamedInput() {
        String mode = "apply-templates to * of the root element (rules for item and name), streamable mode, on-no-match ";
        // One line for each built-in rule set. Shallow copy copies an unmatched element and goes
        // on into its children, which is why [name] appears inside customer. Deep copy copies the
        // element whole. Deep skip drops it. Fail stops with an error at the first unmatched node,
        // /order/id.
        assertTrue(output.contains(mode + "ShallowCopyRuleSet: <id>7</id><customer>[name]<city>Oslo</city></customer>[item]<note>urgent</note>\n"
                + mode + "DeepCopyRuleSet: <id>7</id><customer><name>Ann</name><city>Oslo</city></customer>[item]<note>urgent</note>\n"
                + mode + "DeepSkipRuleSet: [item]\n"
                + mode + "FailRuleSet: XTDE0555 No user-defined template rule matches the node /order/id\n"));
    }

    @Test
    public void ruleForAChildlessNodeRunsInTheModeApplied() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // The mode is made through the configuration and marked streamable before any rule is
        // added.
        SimpleMode mode = config.makeMode(new StructuredQName("", "", "texts"), config.getDefaultXsltCompilerInfo());
        mode.setStreamable(true);
        TemplateRule rule = new TemplateRule();
        // The rule wraps whatever next-match produces in brackets. No other rule in the mode
        // matches text, so next-match falls through to the built-in rules, which output the text
        // itself.
        rule.setBody(new Block(new Expression[]{new ValueOf(new StringLiteral("["), false, false), new NextMatch(),
                new ValueOf(new StringLiteral("]"), false, false)}));
        rule.setDeclaredStreamable(true);
        mode.addRule(new NodeTestPattern(NodeKindTest.makeNodeKindTest(Type.TEXT)), rule, 1, 1, 0.0);
        // Rankings are computed after all the rules are added and before the mode is applied.
        mode.computeRankings();
        Expression texts = new ApplyTemplates(new AxisExpression(AxisInfo.CHILD, NodeKindTest.makeNodeKindTest(Type.TEXT)), mode);
        // The outer for-each goes from the document node to order, and the inner one goes to each
        // child of order. Only id, item and note have text children, because customer's text lies
        // inside name and city, so the result is [7][pen][urgent].
        Expression body = new ForEach(new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT),
                new ForEach(new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT), texts));
        StringBuilder sb = new StringBuilder();
        for (Item item : Example.streamed(new RetainedStaticContext(config, Configuration.XSLT), new Controller(config),
                "examples/order.xml", body, Collections.<Accumulator>emptyList(), false)) {
            sb.append(item.getStringValue());
        }
        assertEquals("[7][pen][urgent]", sb.toString());
    }

    @Test
    public void tryOnStreamedInputGivesTheCatchPartWhereTheTryPartFails() {
        assertTrue(output.contains(" writing its name) catch (caught): caught namecity caught caught \n"));
    }

    @Test
    public void inspectionOfTheStreamByBooleanAndExists() {
        assertTrue(output.contains("\nboolean(item) on the root element: true\nexists(item) on the root element: true\n"));
    }

    @Test
    public void quantifiedAndForExpressionsRewrittenForStreamingOrRefused() {
        // The last for expression reads item and then $c in its return, so it is not rewritten and
        // is refused as having two consuming operands.
        assertTrue(output.contains("\nsome $c in * satisfies $c/self::note, on the root element: true\n"
                + "every $c in * satisfies empty($c/@*), on the root element: true\n"
                + "for $c in * return copy-of($c), on the root element: <id>7</id><customer><name>Ann</name><city>Oslo</city></customer>"
                + "<item>pen</item><note>urgent</note>\n"
                + "for $c in * return item ! copy-of($c), on the root element (not rewritten): XTSE3430 The body of the xsl:stream instruction"
                + " is not streamable\n  *  There is more than one consuming operand: {AxisExpression} and {ForEach}, both on line -1\n"));
    }

    @Test
    public void applyTemplatesToTheItemsAFeedHandsOnWithTheBuiltInRulesInItsMode() {
        assertTrue(output.contains("the built-in rules for the rest), on the root element: 7[name]Oslopenurgent\n"));
    }

    @Test
    public void transmissionFlowsAndGroundedFeeds() {
        assertTrue(output.contains("apply-templates to (if (@no = '13') then item else note) in that mode, on the root element: urgent\n"
                + "apply-templates to (if (@no = '12') then item else ()) in that mode, on the root element: pen\n"
                + "for-each-group of copy-of(*) of the root element, group-starting-with customer: [id] [customer item note] \n"
                + "copy-of (where-populated: descendant::text()) on the root element: 7AnnOslopenurgent\n"
                + "map { for-each * (an entry: its name and position, count(*)) } on the root element, its entries: [customer 2: 2, id 1: 0, item 3: 0, note 4: 0]\n"));
    }

    @Test
    public void everyBodyRunsToItsEndOnADocumentWithoutTheNamesItSelects() throws Exception {
        // This document has no order, item or note elements, so those selections come back empty,
        // and the output must still reach the final pull-mode part.
        String other = Example.run("stream", "src/test/resources/stream/inventory.xml");
        assertTrue(other.contains("snapshot(item) of the root element, from its root: \n"));
        assertTrue(other.contains("\nsome $c in * satisfies $c/self::note, on the root element: false\n"
                + "every $c in * satisfies empty($c/@*), on the root element: false\n"));
        assertTrue(other.contains("its entries: [box 3: 1, part 1: 0, part 2: 0]\n"));
        assertTrue(other.endsWith("pull mode, the children with the tags read:\npart: tags before 2, text bolt, after 3\n"
                + "part: tags before 4, text nut, after 5\nbox: tags before 6, text rivet, after 9"));
    }

    @Test
    public void pullModeGivesTheSameItems() {
        // Everything from the pull-mode heading onward must be exactly these lines, which makes
        // pull mode the final part of the job's output.
        assertEquals("pull mode (iterate), copy-of .:\n" + COPY + "\npull mode, the children with the tags read:\n" + COUNTED,
                output.substring(output.indexOf("pull mode (iterate)")));
    }
}
