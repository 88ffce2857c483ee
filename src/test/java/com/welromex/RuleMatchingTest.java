/*
 * Builds template-rule modes from a configuration whose pattern-optimisation settings are read
 * from name=value attributes, then checks that the optimised modes pick the rules expected. That
 * is usually the same rule that an unoptimised SimpleMode picks over the elements of one example
 * document. setUp loads the document, collects its elements in document order, makes an XPath
 * context and fills the plain reference mode with the job's template rules. Tests either call
 * mode() with settings or read settings and definitions into the configuration and add hand-built
 * PatternWithPredicate rules. computeRankings and optimizeRules run before any getRule. Index
 * contents are inspected through the modes' public index fields and through IndexMatcher search
 * states.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.optim.RuleOptimized;
import com.welromex.ee.pattern.PatternOptimizationEE;
import com.welromex.ee.pattern.preconditions.IndexMatcher;
import com.welromex.ee.pattern.preconditions.Matcher;
import com.welromex.ee.pattern.preconditions.RealPreconditions;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.ModeExperimental;
import com.welromex.ee.trans.ModeExperimentalChoice;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.AndExpression;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.ObjectValue;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The rules that the modes of job J13 rest on: the comparison and class-token indexes, the preconditions shared by
 * rules and remembered per node, rewrites, the combined choice for next-match and apply-imports, and the ambiguity
 * report.
 */
public class RuleMatchingTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh
     * configuration; definitions read into it are used by modes made from it later in the same
     * test.
     */
    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * Elements in preorder, so a parent comes before its children; tests pick nodes by index, for
     * example get(2) is an item of type a and get(3) one of type b.
     */
    private final List<NodeInfo> elements = new ArrayList<NodeInfo>();
    private XPathContextMajor context;
    private SimpleMode plain;

    @Before
    public void setUp() throws Exception {
        // Example.load returns the document node, which collect does not add; it starts from its
        // children.
        collect(Example.load(config, "examples/rules.xml"));
        context = new Controller(config).newXPathContext();
        // No optimisation settings apply to this mode, so its choices serve as the reference
        // answers.
        plain = new SimpleMode(Mode.UNNAMED_MODE_NAME);
        Example.addTemplateRules(config, plain);
    }

    private void collect(NodeInfo node) {
        // next() returns null at the end of the axis, which ends the loop.
        AxisIterator children = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child; (child = children.next()) != null; ) {
            // Only elements are kept and descended into; text and other node kinds are skipped.
            if (child.getNodeKind() == Type.ELEMENT) {
                elements.add(child);
                collect(child);
            }
        }
    }

    /** The mode that the configuration makes for the settings, holding the job's rules, optimised. */
    private SimpleMode mode(String... settings) throws Exception {
        // Each setting must have the form name=value with no further "=", since only the part
        // after the first "=" is used as the value.
        AttributesImpl atts = new AttributesImpl();
        for (String s : settings) {
            String[] nv = s.split("=");
            atts.addAttribute("", nv[0], nv[0], "CDATA", nv[1]);
        }
        // The settings are read before makeMode, so they decide the class of mode returned: tests
        // cast to ModeExperimental or ModeExperimentalChoice, and with all features off it is
        // ModeEE.
        PatternOptimizationEE.readPatternOptimization(config, atts);
        SimpleMode mode = config.makeMode(Mode.UNNAMED_MODE_NAME, config.getDefaultXsltCompilerInfo());
        Example.addTemplateRules(config, mode);
        // Rankings are computed before the rules are optimised, and getRule is only used after
        // both.
        mode.computeRankings();
        mode.optimizeRules();
        return mode;
    }

    private String plainRule(NodeInfo node) throws XPathException {
        // The pattern text of the rule the plain mode picks, used as the expected answer.
        return plain.getRule(node, context).getPattern().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> found(IndexMatcher matcher) {
        List<String> rules = new ArrayList<String>();
        // The search state returns rules wrapped in ObjectValue until null; their pattern texts
        // are kept in the order returned.
        for (Object r; (r = matcher.next()) != null; ) {
            rules.add(((ObjectValue<Rule>) r).getObject().getPattern().toString());
        }
        return rules;
    }

    @Test
    public void comparisonIndexFindsRulesByAttributeValueOnceEnoughAreIndexed() throws Exception {
        NodeInfo itemB = elements.get(3);
        // With the default minimum number of uses the comparison rule is not indexed, size 0, yet
        // the rule chosen is still the plain one.
        ModeExperimental few = (ModeExperimental) mode("index.comparison.predicates=true");
        assertEquals(0, few.comparisonPredicateIndex.size());
        assertEquals(plainRule(itemB), few.getRule(itemB, context).getPattern().toString());

        // Lowering index.minUses to 3 makes the rules comparing @type qualify, giving one index
        // entry.
        ModeExperimental mode = (ModeExperimental) mode("index.comparison.predicates=true", "index.minUses=3");
        assertEquals(1, mode.comparisonPredicateIndex.size());
        // The search state is prepared for one node and then drained by found; only the rule whose
        // literal equals that node's type value comes back.
        IndexMatcher matcher = mode.comparisonPredicateIndex.makeRuleSearchState(mode);
        matcher.prepareEval(itemB, context);
        assertEquals(Arrays.asList("*[@type = 'b']"), found(matcher));
        // Whole-document check: the index never changes which rule an element gets.
        for (NodeInfo e : elements) {
            assertEquals(plainRule(e), mode.getRule(e, context).getPattern().toString());
        }
    }

    @Test
    public void classTokenIndexMatchesWholeTokensOfTheClassAttribute() throws Exception {
        // dita=true indexes rules that test for a token of @class; minUses=1 lets a single rule
        // qualify.
        ModeExperimental mode = (ModeExperimental) mode("dita=true", "index.minUses=1");
        assertEquals(1, mode.comparisonPredicateIndex.size());
        IndexMatcher matcher = mode.comparisonPredicateIndex.makeRuleSearchState(mode);
        matcher.prepareEval(elements.get(6), context);
        assertEquals(Arrays.asList("*[contains(@class, ' topic/p ')]"), found(matcher));
        // The same search state is prepared again for a node whose class lacks the topic/p token,
        // and it finds nothing.
        matcher.prepareEval(elements.get(1), context);
        assertEquals(Collections.emptyList(), found(matcher));
    }

    private Expression attribute(String name) {
        // An attribute-axis step with a no-namespace name test, that is @name.
        return new AxisExpression(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", name, config.getNamePool()));
    }

    @Test
    public void comparisonIndexTakesItsValuesFromTheLiteralSideOnly() throws Exception {
        PatternOptimizationEE.readPatternOptimization(config, Example.attributes("index.comparison.predicates=true,index.minUses=1"));
        ModeExperimental mode = (ModeExperimental) config.makeMode(Mode.UNNAMED_MODE_NAME, config.getDefaultXsltCompilerInfo());
        // Compares two attributes, so neither side is a literal and this rule gives no index
        // values.
        mode.addRule(new PatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT),
                new GeneralComparison(attribute("type"), Token.EQUALS, attribute("kind"))), new TemplateRule(), 1, 0, 0.5);
        // The only rule with a literal side; the anonymous subclass makes getComparisonCardinality
        // return 1 for this comparison.
        mode.addRule(new PatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT),
                new GeneralComparison(attribute("type"), Token.EQUALS, new StringLiteral("b")) {
                    public int getComparisonCardinality() {
                        return 1;
                    }
                }), new TemplateRule(), 1, 0, 0.5);
        mode.computeRankings();
        mode.optimizeRules();
        // One entry, from the literal rule, and it is the rule the type-b item receives.
        assertEquals(1, mode.comparisonPredicateIndex.size());
        assertEquals("*[@type = 'b']", mode.getRule(elements.get(3), context).getPattern().toString());
    }

    @Test
    public void namedComparisonIndexFindsTheRulesForTheElementName() throws Exception {
        PatternOptimizationEE.readPatternOptimization(config, Example.attributes("index.comparison.predicates=true,index.minUses=1"));
        ModeExperimental mode = (ModeExperimental) config.makeMode(Mode.UNNAMED_MODE_NAME, config.getDefaultXsltCompilerInfo());
        Example.addTemplateRules(config, mode);
        for (String type : new String[]{"a", "b", "c", "d", "e", "f"}) {
            // Six rules naming the element item, each comparing @type with a different literal.
            mode.addRule(new PatternWithPredicate(new NodeTestPattern(new NameTest(Type.ELEMENT, "", "item", config.getNamePool())),
                    new GeneralComparison(attribute("type"), Token.EQUALS, new StringLiteral(type))), new TemplateRule(), 2, 0, 1);
        }
        mode.computeRankings();
        mode.optimizeRules();
        // A single entry in the index keyed by element name, though six rules were added, as all
        // of them name item.
        assertEquals(1, mode.namedComparisonPredicateIndex.size());
        assertEquals("item[@type = 'b']", mode.getRule(elements.get(3), context).getPattern().toString());
    }

    @Test
    public void definitionsForEveryModeAreWrittenWithOneModeAttribute() throws Exception {
        // Two precondition definitions that differ only in the mode value: #all, and a list
        // holding a and #all.
        PatternOptimizationEE.readPatternPrecondition(config, Example.attributes("pattern=@type = $v,to=@type,mode=#all"));
        PatternOptimizationEE.readPatternPrecondition(config, Example.attributes("pattern=@type = $v,to=@type,mode=a #all"));
        StringWriter written = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(written);
        // Writes the configuration's pattern-optimisation settings as XML; only the tail holding
        // the definitions is compared.
        config.getDefaultXsltCompilerInfo().getPatternOptimization().write(writer);
        writer.close();
        String one = "<precondition pattern=\"@type = $v\" to=\"@type\" mode=\"#all\"></precondition>";
        // Both definitions come out identical with mode="#all", so a mode list containing #all is
        // written as #all alone.
        assertTrue(written.toString(), written.toString().endsWith("<preconditionDefns>" + one + one + "</preconditionDefns></patternOptEE>"));
    }

    @Test
    public void classTokenIndexLeavesOutATestOnAnyAttribute() throws Exception {
        PatternOptimizationEE.readPatternOptimization(config, Example.attributes("dita=true,index.minUses=1"));
        ModeExperimental mode = (ModeExperimental) config.makeMode(Mode.UNNAMED_MODE_NAME, config.getDefaultXsltCompilerInfo());
        // contains() over @*, any attribute, rather than over @class.
        mode.addRule(new PatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT), SystemFunction.makeCall("contains", null,
                new AxisExpression(AxisInfo.ATTRIBUTE, NodeKindTest.makeNodeKindTest(Type.ATTRIBUTE)), new StringLiteral(" topic/p "))),
                new TemplateRule(), 1, 0, 0.5);
        mode.computeRankings();
        mode.optimizeRules();
        // Not taken into the class-token index, size 0, but the rule still matches the element
        // with the topic/p class.
        assertEquals(0, mode.comparisonPredicateIndex.size());
        assertEquals("*[contains(@*, ' topic/p ')]", mode.getRule(elements.get(6), context).getPattern().toString());
    }

    /** A condition that counts its evaluations: true for an element with a type attribute. */
    private static class Counted extends Expression {
        /**
         * Counts every evaluation, so a test can tell a remembered result from a new one.
         */
        int calls;

        public boolean effectiveBooleanValue(XPathContext c) {
            calls++;
            // True when the context node has any attribute at all, whatever its name.
            return ((NodeInfo) c.getContextItem()).iterateAxis(AxisInfo.ATTRIBUTE).next() != null;
        }

        public Expression copy() {
            // Returns the same instance, so copies share the counter.
            return this;
        }
    }

    @Test
    public void sharedPreconditionIsEvaluatedOncePerNodeAndRareOnesAreDropped() throws Exception {
        Counted shared = new Counted();
        Counted rare = new Counted();
        RealPreconditions pre = new RealPreconditions(new PatternOptimizationEE());
        // shared is added in both calls and rare in only one, so shared is used twice and rare
        // once.
        pre.addAll(Arrays.asList(shared, rare));
        pre.addAll(Collections.singletonList(shared));
        // After processing only the precondition used more than once keeps an index; rare is
        // dropped.
        pre.process();
        assertEquals(Collections.singleton(shared), pre.getIndexes().keySet());
        // The precondition indexes that a rule would carry, here just the one for shared.
        int[] indexes = {pre.getIndexes().get(shared)};

        Matcher matcher = pre.makeRuleSearchState(plain);
        // The second check on the same node and search state is answered from memory, so shared is
        // evaluated only once.
        assertEquals(true, matcher.check(indexes, elements.get(2), context));
        assertEquals(true, matcher.check(indexes, elements.get(2), context));
        assertEquals(1, shared.calls);
        // A new search state remembers nothing; element 0 has no attribute, so the result is
        // false.
        assertEquals(false, pre.makeRuleSearchState(plain).check(indexes, elements.get(0), context));
    }

    @Test
    public void rulesComparingOneAttributeShareThePreconditionOfTheDefinition() throws Exception {
        // Definition: a rule comparing @type with a value gets @type as its precondition.
        PatternOptimizationEE.readPatternPrecondition(config, Example.attributes("pattern=@type = $v,to=@type"));
        // The element of type a gets a RuleOptimized holding that precondition, with one index.
        RuleOptimized rule = (RuleOptimized) mode("preconditions=true").getRule(elements.get(2), context);
        assertEquals("*[@type = 'a']", rule.getPattern().toString());
        assertEquals("[@type]", rule.getPreconditions().toString());
        assertEquals(1, rule.getPreconditionIndexes().length);
    }

    @Test
    public void definitionsSwitchTheirFeatureOnUnlessTheSettingsTurnItOff() throws Exception {
        // Definitions are read with no settings, and they switch on the element-rule index,
        // preconditions and the rewrite of contains(@class) into tokenize(@class).
        Example.readDefinitions(config);
        ModeExperimental mode = (ModeExperimental) mode();
        assertEquals(1, mode.elementRuleIndex.size());
        assertEquals("[@type]", ((RuleOptimized) mode.getRule(elements.get(2), context)).getPreconditions().toString());
        assertEquals("*[tokenize(@class) = 'topic/p']", mode.getRule(elements.get(6), context).getPattern().toString());
        // With the three features turned off the configuration falls back to ModeEE exactly, not a
        // subclass.
        assertEquals(ModeEE.class, mode("preconditions=false", "rewrites=false", "index.rules=false").getClass());
    }

    @Test
    public void rewriteReplacesAStepOfARulePredicate() throws Exception {
        PatternOptimizationEE.readPatternOptimization(config, Example.attributes("rewrites=true"));
        // Rewrite definition: the step @kind is replaced by @type in rule predicates.
        PatternOptimizationEE.readPatternRewrite(config, Example.attributes("pattern=@kind,to=@type"));
        SimpleMode mode = config.makeMode(Mode.UNNAMED_MODE_NAME, config.getDefaultXsltCompilerInfo());
        Expression kind = new AxisExpression(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", "kind", config.getNamePool()));
        mode.addRule(new PatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT),
                new GeneralComparison(kind, Token.EQUALS, new StringLiteral("b"))), new TemplateRule(), 1, 0, 0.5);
        mode.computeRankings();
        mode.optimizeRules();
        // No job rules were added to this mode, so null shows that the rewritten rule no longer
        // matches the type-a element; it now matches the type-b element.
        assertNull(mode.getRule(elements.get(2), context));
        assertEquals("*[@type = 'b']", mode.getRule(elements.get(3), context).getPattern().toString());
    }

    @Test
    public void indexDefinitionUnifiesOnlyWithAComparisonOfItsKind() throws Exception {
        Expression type = new AxisExpression(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", "type", config.getNamePool()));
        PatternOptimizationEE.readPatternOptimization(config, Example.attributes("index.rules=true"));
        Example.readDefinitions(config);
        ModeExperimental mode = (ModeExperimental) config.makeMode(Mode.UNNAMED_MODE_NAME, config.getDefaultXsltCompilerInfo());
        Example.addTemplateRules(config, mode);
        // An and of @type with a literal, not a comparison, so the index definition for @type = $v
        // cannot unify with it.
        mode.addRule(new PatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT),
                new AndExpression(type, new StringLiteral("b"))), new TemplateRule(), 2, 0, 1);
        mode.computeRankings();
        mode.optimizeRules();
        // Takes the first inner map of the element-rule index, which must not be empty.
        for (List<Rule> rules : mode.elementRuleIndex.values().iterator().next().values()) {
            // Every list there begins with the and rule, so it is reached whatever key a node
            // gives rather than being filed under one value.
            assertEquals("*[@type and 'b']", rules.get(0).getPattern().toString());
        }
    }

    @Test
    public void definitionsDoNotApplyWhereTheirConditionOrTheirResultFails() throws Exception {
        // Each of these definitions evaluates replace() with "(" as its regular expression, which
        // is not a valid pattern, in its condition, its result or its index value.
        PatternOptimizationEE.readPatternRewrite(config, Example.definition("pattern", "contains(@class, $s)",
                "when", "replace($s, '(', '')", "to", "tokenize(@class) = $s"));
        PatternOptimizationEE.readPatternRewrite(config, Example.definition("pattern", "contains(@class, $s)",
                "to", "tokenize(@class) = replace($s, '(', '')"));
        PatternOptimizationEE.readPatternIndex(config, Example.definition("pattern", "*[@type = $v]", "when", "replace($v, '(', '')",
                "index.expr", "tokenize(@type)", "index.value", "$v"));
        ModeExperimental mode = (ModeExperimental) mode("rewrites=true", "index.rules=true");
        // Because those evaluations fail, no index is built and the contains rule keeps its
        // original form.
        assertEquals(Collections.emptyMap(), mode.elementRuleIndex);
        assertEquals("*[contains(@class, ' topic/p ')]", mode.getRule(elements.get(6), context).getPattern().toString());
    }

    @Test
    public void combinedChoiceFindsNextMatchAndImportedRules() throws Exception {
        // rules and which together give ModeExperimentalChoice, which combines next-match and
        // apply-imports choice.
        ModeExperimentalChoice mode = (ModeExperimentalChoice) mode("rules=true", "which=true");
        NodeInfo itemA = elements.get(2);
        Rule first = mode.getRule(itemA, context);
        assertEquals("*[@type = 'a']", first.getPattern().toString());
        // getChoice with the rule already found returns the one after it, the bare * rule.
        assertEquals("*", mode.getChoice(itemA, first, context).getPattern().toString());
        // The overload taking two int arguments must agree with the plain mode.
        assertEquals(plain.getRule(itemA, 1, 1, context).getPattern().toString(),
                mode.getRule(itemA, 1, 1, context).getPattern().toString());
    }

    @Test
    public void ambiguousMatchIsXTDE0540WhereThePolicyDoesNotRecover() throws Exception {
        // Three cases: no settings, the class-token index, and the combined choice.
        for (String[] settings : new String[][]{{}, {"dita=true", "index.minUses=1"}, {"rules=true", "which=true"}}) {
            SimpleMode mode = mode(settings);
            // Without recovery the ambiguous match must throw rather than pick a rule.
            mode.setRecoveryPolicy(Mode.DO_NOT_RECOVER);
            try {
                mode.getRule(elements.get(6), context);
                // fail throws AssertionError, which is not an XPathException, so it escapes the
                // catch and the case fails.
                fail("no ambiguity reported by " + mode.getClass().getSimpleName());
            } catch (XPathException e) {
                assertEquals("XTDE0540", e.getErrorCodeLocalPart());
            }
        }
    }
}
