/*
 * Checks the project job from end to end, and then checks the projection rules directly. For the
 * direct checks it builds Saxon expressions by hand, turns each into a PathMap, projects DOC with
 * it, and serialises the result. The serialised trees are compared exactly, so attribute order and
 * namespace declarations both matter. The first two tests call Example.run, and the last two go
 * through the projected helper.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;

import com.welromex.config.EnterpriseConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.Type;

import org.junit.Test;

/** The job project (J22) as the example runs it, and the rules by which Projector keeps and drops nodes. */
public class ExampleProjectJobTest {

    private static final String DOC = "src/test/resources/project/doc.xml";

    /**
     * Because this is a field, JUnit gives each test a new configuration, so the timing property
     * set in one test never reaches the others.
     */
    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    @Test
    public void projectKeepsTheElementsReadAndTheQueryAgrees() throws Exception {
        assertEquals("projected document:\n<library><title>First</title><title>Second</title><title>Third</title></library>\n"
                + "the query on the projected document: [First][Second][Third]\n"
                + "the query on the full document: [First][Second][Third]\n"
                + "projected document for the elements returned whole:\n<library><title>First</title><title>Second</title><title>Third</title></library>\n"
                + "the elements on the projected document: <title>First</title><title>Second</title><title>Third</title>\n"
                + "the elements on the full document: <title>First</title><title>Second</title><title>Third</title>",
                Example.run("project", "examples/library.xml", "title"));
        // With an element name that the document lacks, only the root element survives, and both
        // queries return nothing.
        assertEquals("projected document:\n<library/>\nthe query on the projected document: \nthe query on the full document: \n"
                + "projected document for the elements returned whole:\n<library/>\n"
                + "the elements on the projected document: \nthe elements on the full document: ",
                Example.run("project", "examples/library.xml", "chapter"));
    }

    /** An element returned whole keeps its own attributes, comments and processing instructions, as its descendants do. */
    @Test
    public void anElementReturnedWholeKeepsItsOwnAttributesCommentsAndProcessingInstructions() throws Exception {
        String part = "<part sku=\"x9\"><!--c1-->bolt<?pi x?><sub a=\"1\"><!--c2-->t</sub></part>";
        // The selected element keeps its attributes, comments, processing instructions and
        // descendants. The query's value, boltt, joins the text of part and of its sub element.
        assertEquals("projected document:\n<r>" + part + "</r>\nthe query on the projected document: [boltt]\n"
                + "the query on the full document: [boltt]\nprojected document for the elements returned whole:\n<r>" + part + "</r>\n"
                + "the elements on the projected document: " + part + "\nthe elements on the full document: " + part,
                Example.run("project", "src/test/resources/project/part.xml", "part"));
    }

    /** /*&#47;descendant::item */
    private Expression items() {
        // The path is built from expression objects rather than parsed, so the path map holds
        // exactly a child step followed by a descendant step.
        return new SlashExpression(new SlashExpression(new RootExpression(), new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT)),
                new AxisExpression(AxisInfo.DESCENDANT, new NameTest(Type.ELEMENT, "", "item", config.getNamePool())));
    }

    private String projected(Expression query) throws Exception {
        // Projects DOC with the path map of the given query and returns the projected tree as
        // serialised text.
        return Example.serialize(config, Example.projected(config, DOC, new PathMap(query)));
    }

    @Test
    public void atomizedNodesKeepTheirSubtreeAndNamespacesOtherNodesAreDroppedWithStatisticsWhenTiming() throws Exception {
        // With timing switched on, the projection writes its node counts to the standard error
        // stream, which this test captures below.
        config.setConfigurationProperty(NamespaceConstant.SAXON + "feature/timing", true);
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.err is replaced only for this call and is restored in finally, even if the
        // projection throws.
        System.setErr(new PrintStream(bytes, true, "UTF-8"));
        String projected;
        try {
            // The comparison atomizes each item, so the kept items keep their whole subtree,
            // including the sub element and the p namespace declaration.
            projected = projected(new GeneralComparison(items(), Token.EQUALS, new StringLiteral("three")));
        } finally {
            System.setErr(err);
        }
        assertEquals("<r><item id=\"1\" kind=\"a\">one<sub n=\"x\">deep</sub></item><item xmlns:p=\"urn:p\" id=\"3\" kind=\"b\">three</item></r>", projected);
        // File.toURI gives the absolute file URI that the message prints. Carriage returns are
        // removed so the check passes with either line ending.
        assertEquals("Document projection for " + new java.io.File(DOC).toURI() + "\n"
                + "-- Input nodes 18; output nodes 12; reduction = 34%\n", bytes.toString("UTF-8").replace("\r", ""));
    }

    @Test
    public void attributesReadAreKeptThroughAVariable() throws Exception {
        // The items are reached through a variable, which shows that the path map follows paths
        // through a LetExpression down to the attribute that is read.
        LetExpression let = new LetExpression(new StructuredQName("", "", "items"), items());
        Expression kind = new AxisExpression(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", "kind", config.getNamePool()));
        let.setAction(new ForEach(new FilterExpression(new LocalVariableReference(let),
                new GeneralComparison(kind, Token.EQUALS, new StringLiteral("b"))), new StringLiteral("found")));
        // Only the kind attribute is read, so each item keeps that attribute but loses its text,
        // its children and its id attribute, while the namespace declaration stays.
        assertEquals("<r><item kind=\"a\"/><item xmlns:p=\"urn:p\" kind=\"b\"/></r>", projected(let));
    }
}
