/*
 * Checks the posture and sweep that the streamability analysis gives to axis steps, root,
 * variables and instructions, and the reasons it records when streaming fails. The inversion tests
 * use the helpers here too: step and valueOf build expressions, and STRIDING is the default
 * context. contextOf analyses an expression and turns the result into the context for a nested
 * one, which is how climbing and crawling contexts are made. Results are compared as the text of
 * the posture followed by the sweep. A failure shows as ROAMING FREE_RANGING, and the reasons go
 * into a list when one is passed in.
 */
package com.welromex.ee.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.Type;

/** The streamability analysis: postures and sweeps by the rules, and the reasons given when a body is not streamable. */
public class StreamabilityTest {

    /**
     * The default context information is what these tests treat as a striding context.
     */
    static final ContextItemStaticInfo STRIDING = ContextItemStaticInfo.DEFAULT;
    /**
     * A context item of any type, not streamed; steps taken from it are grounded.
     */
    static final ContextItemStaticInfo GROUNDED = new ContextItemStaticInfo(AnyItemType.getInstance(), false);

    static AxisExpression step(byte axis, int kind) {
        // A step on the given axis that tests only the node kind, taken from the Type constants.
        return new AxisExpression(axis, NodeKindTest.makeNodeKindTest(kind));
    }

    static ValueOf valueOf(Expression select) {
        // A plain value-of of its select, with both flags false.
        return new ValueOf(select, false, false);
    }

    /** The context set by an expression analysed in a striding context. */
    static ContextItemStaticInfo contextOf(Expression exp) {
        // The expression itself becomes the origin of the new context, so the posture found by
        // this analysis carries into whatever is analysed within it.
        exp.getStreamability(false, STRIDING, null);
        return new ContextItemStaticInfo(exp.getItemType(), false, exp);
    }

    private static String analyse(Expression exp, ContextItemStaticInfo context, boolean extensions, List<String> reasons) {
        // reasons may be null, and then nothing is recorded; with extensions on, some steps that
        // the standard rules reject are accepted.
        PostureAndSweep ps = exp.getStreamability(extensions, context, reasons);
        return ps.getPosture() + " " + ps.getSweep();
    }

    private static String analyse(Expression exp, ContextItemStaticInfo context) {
        return analyse(exp, context, false, null);
    }

    @Test
    public void axisStepsTakeThePostureOfTheirContext() {
        assertEquals("STRIDING CONSUMING", analyse(step(AxisInfo.CHILD, Type.ELEMENT), STRIDING));
        assertEquals("STRIDING MOTIONLESS", analyse(step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE), STRIDING));
        // A descendant step to elements is crawling because the elements it finds can nest; to
        // text nodes it stays striding, since text nodes cannot contain one another.
        assertEquals("CRAWLING CONSUMING", analyse(step(AxisInfo.DESCENDANT, Type.ELEMENT), STRIDING));
        assertEquals("STRIDING CONSUMING", analyse(step(AxisInfo.DESCENDANT, Type.TEXT), STRIDING));
        // The parent step moves upward without consuming, so it is climbing and motionless.
        assertEquals("CLIMBING MOTIONLESS", analyse(step(AxisInfo.PARENT, Type.ELEMENT), STRIDING));
        assertEquals("GROUNDED MOTIONLESS", analyse(step(AxisInfo.CHILD, Type.ELEMENT), GROUNDED));

        List<String> reasons = new ArrayList<String>();
        ContextItemStaticInfo climbing = contextOf(step(AxisInfo.PARENT, Type.ELEMENT));
        // A child step from a climbing context cannot be streamed, and the reason names both the
        // axis and the posture.
        assertEquals("ROAMING FREE_RANGING", analyse(step(AxisInfo.CHILD, Type.ELEMENT), climbing, false, reasons));
        // Line -1 shows that the expression carries no location.
        assertEquals("[Cannot use the child axis when context posture is CLIMBING (line -1)]", reasons.toString());

        ContextItemStaticInfo crawling = contextOf(step(AxisInfo.DESCENDANT, Type.ELEMENT));
        assertEquals("ROAMING FREE_RANGING", analyse(step(AxisInfo.CHILD, Type.ELEMENT), crawling));
        // The same step passes once extensions are on.
        assertEquals("CRAWLING CONSUMING", analyse(step(AxisInfo.CHILD, Type.ELEMENT), crawling, true, null));
    }

    @Test
    public void rootIsMotionlessOnlyFromADocumentNode() {
        ContextItemStaticInfo document = new ContextItemStaticInfo(NodeKindTest.DOCUMENT, false, true);
        // From a context known to be a document node, root needs no movement.
        assertEquals("STRIDING MOTIONLESS", analyse(new RootExpression(), document));
        List<String> reasons = new ArrayList<String>();
        // From a plain striding context, the root expression is reported as free-ranging.
        assertEquals("ROAMING FREE_RANGING", analyse(new RootExpression(), STRIDING, false, reasons));
        assertEquals("[Expression RootExpression is free-ranging]", reasons.toString());
    }

    @Test
    public void variableBoundToTheContextItemIsClimbingInsideALoop() {
        LetExpression let = new LetExpression(new StructuredQName("", "", "x"), new ContextItemExpression());
        LocalVariableReference inLoop = new LocalVariableReference(let);
        // The variable is bound to the context item and referenced inside a for-each over
        // attributes.
        let.setAction(new Block(new Expression[]{new ForEach(step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE), inLoop)}));
        // Inside that loop the reference becomes climbing, and so does the whole let.
        assertEquals("CLIMBING MOTIONLESS", analyse(let, STRIDING));
        // After the let is analysed, the reference keeps its own result.
        assertEquals("CLIMBING MOTIONLESS", inLoop.getPostureAndSweepIfKnown().getPosture() + " "
                + inLoop.getPostureAndSweepIfKnown().getSweep());

        LetExpression direct = new LetExpression(new StructuredQName("", "", "y"), new ContextItemExpression());
        LocalVariableReference reference = new LocalVariableReference(direct);
        direct.setAction(reference);
        // Outside any loop the reference keeps the posture of its context: striding here, grounded
        // on the next line.
        assertEquals("STRIDING MOTIONLESS", analyse(direct, STRIDING));
        assertEquals("GROUNDED MOTIONLESS", analyse(direct, GROUNDED));
    }

    @Test
    public void consumingAndMotionlessOperands() {
        // value-of reads the whole context node, so it consumes, and its result is grounded.
        assertEquals("GROUNDED CONSUMING", analyse(valueOf(new ContextItemExpression()), STRIDING));
        // Attributes can be read without moving past the element, so this value-of is motionless.
        assertEquals("GROUNDED MOTIONLESS", analyse(valueOf(step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE)), STRIDING));
        assertEquals("GROUNDED CONSUMING", analyse(new CopyOf(step(AxisInfo.CHILD, Type.ELEMENT)), STRIDING));
        // A block may have one consuming operand; the value-of over a literal is motionless.
        assertEquals("GROUNDED CONSUMING", analyse(new Block(new Expression[]{
                valueOf(new StringLiteral("a")), valueOf(new ContextItemExpression())}), STRIDING));
        assertEquals("GROUNDED CONSUMING", analyse(new ForEach(step(AxisInfo.CHILD, Type.ELEMENT),
                valueOf(new ContextItemExpression())), STRIDING));

        List<String> reasons = new ArrayList<String>();
        // value-of cannot stream over a climbing selection.
        assertEquals("ROAMING FREE_RANGING", analyse(valueOf(step(AxisInfo.PARENT, Type.ELEMENT)), STRIDING, false, reasons));
        assertTrue(reasons.get(0).contains("reads the string value or typed value of a node in climbing posture"));
        // Nor over a crawling one; reasons now hold the entries from both calls, so the whole list
        // is searched.
        assertEquals("ROAMING FREE_RANGING", analyse(valueOf(step(AxisInfo.DESCENDANT, Type.ELEMENT)), STRIDING, false, reasons));
        assertTrue(reasons.toString().contains("reads the string value or typed value of a node in crawling posture"));

        reasons.clear();
        // Two consuming operands in one block make it free-ranging, and the reason names both.
        assertEquals("ROAMING FREE_RANGING", analyse(new Block(new Expression[]{
                valueOf(new ContextItemExpression()), valueOf(new ContextItemExpression())}), STRIDING, false, reasons));
        assertEquals("[There is more than one consuming operand: {ValueOf} and {ValueOf}, both on line -1]", reasons.toString());

        reasons.clear();
        // Copying the text descendants of every descendant element reads subtrees of nodes found
        // in crawling posture, and that is rejected.
        assertEquals("ROAMING FREE_RANGING", analyse(new ForEach(step(AxisInfo.DESCENDANT, Type.ELEMENT),
                new CopyOf(step(AxisInfo.DESCENDANT, Type.TEXT))), STRIDING, false, reasons));
        assertTrue(reasons.get(0).contains("reads the subtrees of nodes selected in CRAWLING posture"));
    }

    private static String rejection(Configuration config, Expression body) {
        // Wraps the body in a stream instruction over a literal href, with stripped validation and
        // no accumulators.
        StreamInstr instr = new StreamInstr(new StringLiteral("examples/order.xml"), body, Validation.STRIP, null,
                Collections.emptyList());
        instr.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XSLT));
        try {
            // Type checking and then optimizing are expected to throw; the code and message are
            // returned so the full text can be compared.
            instr.typeCheck(new ExpressionVisitor(), STRIDING).optimize(new ExpressionVisitor(), STRIDING);
            fail("streamed");
            return null;
        } catch (XPathException e) {
            return e.getErrorCodeLocalPart() + " " + e.getMessage();
        }
    }

    @Test
    public void streamInstructionRejectsABodyThatIsNotStreamable() {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // The message is a heading followed by each reason on its own line after "  *  ".
        assertEquals("XTSE3430 The body of the xsl:stream instruction is not streamable\n"
                + "  *  There is more than one consuming operand: {ValueOf} and {ValueOf}, both on line -1",
                rejection(config, new Block(new Expression[]{valueOf(new ContextItemExpression()),
                        valueOf(new ContextItemExpression())})));
        // A body that returns nodes of the streamed input is rejected with its own reason.
        assertEquals("XTSE3430 The body of the xsl:stream instruction is not streamable\n"
                + "  *  The instruction returns nodes from the streamed input document.",
                rejection(config, step(AxisInfo.CHILD, Type.ELEMENT)));
        // With streamability switched off, even a body of a single copy-of is rejected, with a
        // reason saying that streaming is disabled.
        config.setConfigurationProperty(EnterpriseConfiguration.STREAMABILITY, "off");
        assertTrue(rejection(config, new CopyOf(new ContextItemExpression()))
                .startsWith("XTSE3430 The body of the xsl:stream instruction is not streamable\n  *  Streaming is disabled"));
    }
}
