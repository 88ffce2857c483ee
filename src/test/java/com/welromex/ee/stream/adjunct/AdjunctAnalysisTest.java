/*
 * Tests the streamability verdicts that particular instructions add on top of the general rules,
 * checking the posture and sweep each expression reports and, where a list is passed, the reasons
 * it records. Each case builds a small expression tree by hand from child-element axis steps,
 * copy-of, literals and context items, which stand for striding, grounded and motionless operands.
 * `analyse` runs the analysis on the tree and turns the result into a "POSTURE SWEEP" string.
 * Where a test shares one reasons list across several calls without clearing it, the final
 * assertion checks every reason appended by those calls, in call order.
 */
package com.welromex.ee.stream.adjunct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.xslt3.instruct.Fork;
import com.welromex.xslt3.instruct.IterateInstr;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.expr.sort.SortKeyDefinitionList;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.ma.map.MapEntry;
import net.sf.saxon.ma.map.NewMap;
import net.sf.saxon.pattern.ConditionalPattern;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.type.Type;

/** The rules that the adjuncts of the constructs add to the general streamability rules. */
public class AdjunctAnalysisTest {

    /**
     * Asks the expression for its own streamability with the default context item information, and
     * joins posture and sweep with one space. A null reasons list is accepted, as the fork and let
     * tests show, when only the verdict is checked.
     */
    private static String analyse(Expression exp, List<String> reasons) {
        PostureAndSweep ps = exp.getStreamability(false, ContextItemStaticInfo.DEFAULT, reasons);
        return ps.getPosture() + " " + ps.getSweep();
    }

    /**
     * A fresh child::element() axis step on every call, so no node of the tree is shared between
     * parents; it is the striding, consuming operand used throughout.
     */
    private static Expression children() {
        return new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT);
    }

    @Test
    public void sortNeedsAGroundedInput() {
        List<String> reasons = new ArrayList<String>();
        SortKeyDefinitionList keys = new SortKeyDefinitionList(new SortKeyDefinition(new ContextItemExpression()));
        // Sorting striding input directly is refused and reported as roaming, free-ranging.
        assertEquals("ROAMING FREE_RANGING", analyse(new SortExpression(children(), keys), reasons));
        assertEquals("[A sort expression is not streamable unless the input sequence is grounded]", reasons.toString());
        reasons.clear();
        keys = new SortKeyDefinitionList(new SortKeyDefinition(new ContextItemExpression()));
        // Wrapping the same input in copy-of grounds it, so the sort is accepted and appends no
        // reason.
        assertEquals("GROUNDED CONSUMING", analyse(new SortExpression(new CopyOf(children()), keys), reasons));
        assertEquals("[]", reasons.toString());
    }

    @Test
    public void forkIsGroundedUnlessOneBranchReturnsStreamedNodes() {
        // With no branches the fork consumes nothing and returns nothing streamed.
        assertEquals("GROUNDED MOTIONLESS", analyse(new Fork(new Expression[0]), null));
        assertEquals("GROUNDED CONSUMING", analyse(new Fork(new Expression[]{new CopyOf(children()), new CopyOf(children())}), null));
        // One branch returning streamed nodes turns the whole fork striding, even though the other
        // branch is grounded.
        assertEquals("STRIDING CONSUMING", analyse(new Fork(new Expression[]{new CopyOf(children()), children()}), null));
    }

    /**
     * Builds an xsl:iterate over child elements with no parameters, `initially` as the only
     * parameter initializer and an empty block after the body; only the initializer and the
     * completion expression vary between cases.
     */
    private static IterateInstr iterate(Expression initially, Expression onCompletion) {
        return new IterateInstr(children(), new LocalBinding[0], new Block(new Expression[]{initially}), new ContextItemExpression(),
                new Block(new Expression[0]), onCompletion);
    }

    @Test
    public void iterateNeedsMotionlessInitialValuesAndCompletion() {
        List<String> reasons = new ArrayList<String>();
        Expression motionless = new StringLiteral("");
        // The reasons list is not cleared here, so the assertion after the second call sees both
        // reasons in order.
        assertEquals("ROAMING FREE_RANGING", analyse(iterate(new CopyOf(children()), motionless), reasons));
        assertEquals("ROAMING FREE_RANGING", analyse(iterate(motionless, new CopyOf(children())), reasons));
        assertEquals("[The xsl:param initializer is not motionless, The xsl:on-completion expression is not motionless]", reasons.toString());
        // When both operands are motionless, the iterate takes the striding posture of its
        // child-element population.
        assertEquals("STRIDING CONSUMING", analyse(iterate(motionless, motionless), reasons));
    }

    @Test
    public void chooseOnMotionlessConditionsSelectsByAConditionalPattern() {
        Expression condition = new ContextItemExpression();
        // A motionless condition whose only action is a striding child step can be turned into a
        // conditional pattern.
        Choose choose = new Choose(new Expression[]{condition}, new Expression[]{children()});
        assertTrue(choose.toStreamingPattern(null) instanceof ConditionalPattern);
        // A grounded action gives no pattern, and neither does a striding condition in the second
        // case, so both cases return null.
        assertNull(new Choose(new Expression[]{condition}, new Expression[]{new CopyOf(children())}).toStreamingPattern(null));
        assertNull(new Choose(new Expression[]{condition, children()}, new Expression[]{children(), children()}).toStreamingPattern(null));
    }

    @Test
    public void applyTemplatesNeedsAStreamableModeAndStridingSelection() {
        SimpleMode plain = new SimpleMode(new StructuredQName("", "", "plain"));
        SimpleMode streamable = new SimpleMode(new StructuredQName("", "", "streamable"));
        streamable.setStreamable(true);
        List<String> reasons = new ArrayList<String>();
        // A streamable mode with a striding child selection is accepted as grounded and consuming.
        assertEquals("GROUNDED CONSUMING", analyse(new ApplyTemplates(children(), streamable), reasons));
        // A null mode is accepted the same way and appends no reason, as the check two lines down
        // shows.
        assertEquals("GROUNDED CONSUMING", analyse(new ApplyTemplates(children(), null), reasons));
        assertEquals("[]", reasons.toString());
        // A plain mode is accepted when the selection is grounded; only the next call, with a
        // striding selection, adds the non-streamable-mode reason.
        assertEquals("GROUNDED CONSUMING", analyse(new ApplyTemplates(new CopyOf(new ContextItemExpression()), plain), reasons));
        assertEquals("ROAMING FREE_RANGING", analyse(new ApplyTemplates(children(), plain), reasons));
        // Descendant selection is crawling and parent selection is climbing; each is refused and
        // adds its own reason even though the mode is streamable.
        assertEquals("ROAMING FREE_RANGING", analyse(new ApplyTemplates(new AxisExpression(AxisInfo.DESCENDANT, NodeKindTest.ELEMENT), streamable), reasons));
        assertEquals("ROAMING FREE_RANGING", analyse(new ApplyTemplates(new AxisExpression(AxisInfo.PARENT, NodeKindTest.ELEMENT), streamable), reasons));
        assertEquals("[Cannot use a non-streamable mode in a streamable template, In a streaming apply-templates instruction, the select "
                + "expression cannot select descendant elements (that is, it must not have crawling posture), In a streaming apply-templates "
                + "instruction, the select expression cannot select ancestors or attributes (that is, it must not have climbing posture)]",
                reasons.toString());
    }

    @Test
    public void nextMatchAndApplyImportsAbsorbTheContextNode() {
        List<String> reasons = new ArrayList<String>();
        // Both instructions process the context node again, so each consumes it on its own.
        assertEquals("GROUNDED CONSUMING", analyse(new NextMatch(), reasons));
        assertEquals("GROUNDED CONSUMING", analyse(new ApplyImports(), reasons));
        assertEquals("ROAMING FREE_RANGING", analyse(new Block(new Expression[]{new ApplyImports(), new CopyOf(children())}), reasons));
        // Both operands were built without a location, which gives the line -1 in the message.
        assertEquals("[There is more than one consuming operand: {ApplyImports} and {CopyOf}, both on line -1]", reasons.toString());
    }

    /**
     * Replaces each argument in place by a map:entry call keyed "k0", "k1", ..., so the caller's
     * varargs array is rewritten, then wraps them all in one block passed to the map constructor.
     */
    private static Expression newMap(Expression... entries) {
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new IntegratedFunctionCall(MapEntry.FUNCTION_NAME, new MapEntry(), new Expression[]{new StringLiteral("k" + i), entries[i]});
        }
        return new IntegratedFunctionCall(null, new NewMap(), new Expression[]{new Block(entries)});
    }

    @Test
    public void mapConstructorLetsEachEntryConsumeTheStream() {
        List<String> reasons = new ArrayList<String>();
        // An empty map constructor consumes nothing.
        assertEquals("GROUNDED MOTIONLESS", analyse(newMap(), reasons));
        // Two entries that each consume the stream are accepted together, unlike the two copy-of
        // operands of a block shown two lines down.
        assertEquals("GROUNDED CONSUMING", analyse(newMap(new CopyOf(children()), new CopyOf(children())), reasons));
        assertEquals("[]", reasons.toString());
        // One entry whose value holds two consuming operands is refused; its reason goes to the
        // list but is not checked.
        assertEquals("ROAMING FREE_RANGING", analyse(newMap(new Block(new Expression[]{new CopyOf(children()), new CopyOf(children())})), reasons));
    }

    @Test
    public void forEachGroupStreamsOnlyByMotionlessAdjacentKeysOrPatterns() {
        List<String> reasons = new ArrayList<String>();
        Expression motionless = new StringLiteral("k");
        Expression action = new StringLiteral("group");
        Expression anyElement = new NodeTestPattern(NodeKindTest.ELEMENT);
        // Adjacent grouping by a motionless key and starting-with grouping by a motionless pattern
        // both stream.
        assertEquals("GROUNDED CONSUMING", analyse(new ForEachGroup(children(), action, ForEachGroup.GROUP_ADJACENT, motionless), reasons));
        assertEquals("GROUNDED CONSUMING", analyse(new ForEachGroup(children(), action, ForEachGroup.GROUP_STARTING, anyElement), reasons));
        assertEquals("[]", reasons.toString());
        // Each of the following refusals appends one reason, and the check at the end lists them
        // in call order.
        assertEquals("ROAMING FREE_RANGING", analyse(new ForEachGroup(children(), action, ForEachGroup.GROUP_BY, motionless), reasons));
        assertEquals("ROAMING FREE_RANGING", analyse(new ForEachGroup(children(), action, ForEachGroup.GROUP_ADJACENT, new CopyOf(children())), reasons));
        assertEquals("ROAMING FREE_RANGING", analyse(new ForEachGroup(children(), action, ForEachGroup.GROUP_ENDING,
                new PatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT), children())), reasons));
        SortKeyDefinitionList keys = new SortKeyDefinitionList(new SortKeyDefinition(new ContextItemExpression()));
        // A sorted population adds two reasons: one from the sort expression itself and one from
        // the grouping instruction.
        assertEquals("ROAMING FREE_RANGING", analyse(new ForEachGroup(new SortExpression(children(), keys), action,
                ForEachGroup.GROUP_ADJACENT, motionless), reasons));
        assertEquals("[The xsl:for-each-group instruction has an @group-by attribute, The group-adjacent expression is not motionless, "
                + "The ending-with pattern is not motionless, A sort expression is not streamable unless the input sequence is grounded, Groups cannot be sorted when streaming]",
                reasons.toString());
    }

    @Test
    public void letOfANonConsumingSelectIsLeftToTheGeneralAdjunct() throws Exception {
        // The let binds an attribute axis step, whose select is not consuming, and its body only
        // refers back to the variable.
        LetExpression let = new LetExpression(new StructuredQName("", "", "x"), new AxisExpression(AxisInfo.ATTRIBUTE, NodeKindTest.makeNodeKindTest(Type.ATTRIBUTE)));
        let.setAction(new LocalVariableReference(let));
        assertEquals("GROUNDED MOTIONLESS", analyse(let, null));
        // No watch maker comes from the streaming adjunct of this let, so the case falls to the
        // general handling.
        assertNull(Expression.makeStreamingAdjunct(null, let).getWatchMaker(false));
    }
}
