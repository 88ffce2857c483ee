/*
 * Builds hash indexes over template rules whose predicate tests an expression for equality with
 * literal values, so that a node's value for that expression picks the candidate rules instead of
 * each rule being tested. add is called once per rule and files key/rule pairs in a RuleIndex
 * under an IndexBase (base pattern, compared expression, collation). optimize must run after every
 * rule has been added: it turns the pairs into key-to-RuleCase lists and drops indexes with too
 * few pairs. For a lookup, IndexBase.eval yields the item's values (null if the base pattern
 * fails), RuleIndex.iterator returns the rules filed under a key, and RuleCase.matches applies any
 * remaining ancestor check. With setDita, contains() tests on @class with space-padded literals
 * are indexed by the tokens of the attribute.
 */
package com.welromex.ee.pattern.preconditions;

import com.welromex.ee.expr.AxisExpressionADJ;
import com.welromex.ee.expr.ExpressionADJ;
import com.welromex.ee.pattern.Adjunct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;

/**
 * Makes an index for a ruleset based on comparison predicates.  The approach is to index the rules in the
 * ruleset on attributes used as targets of a comparison. For example consider the following pseudocode ruleset:
 * <p>
 * Match element with an @id=X attribute.  <br>
 * Match element with a @name=X attribute. <br>
 * Match element with an @href=X attribute. <br>
 * Match element with @class=X attribute, which is not otherwise matched. <br>
 * If Y then match text. <br>
 *
 * </p>
 * Index the comparisons not-contingent on a value of Y, so, that would be the first three rules.
 * <p>
 * Could make another index using DITA Class information.
 * Could use exists(@class) for case 4 above.
 * </p>
 *
 */
public class ComparisonPredicateIndex {
    /**
     * Default for minRules: an index is kept only if it collected at least this many key/rule
     * pairs.
     */
    public static int DEFAULT_MIN_RULES = 6;
    /**
     * Keyed by IndexBase, whose hashCode is constant, so every lookup relies on equals; after
     * optimize it holds only indexes that built at least one key.
     */
    public Map<IndexBase, RuleIndex> indicies;
    private boolean dita = false;
    /**
     * Compared in RuleIndex.optimize against the number of key/rule pairs, not of distinct rules;
     * a rule whose literal is ("a","b") counts twice.
     */
    private int minRules = DEFAULT_MIN_RULES;

    public IndexMatcher makeRuleSearchState(SimpleMode smode) {
        return new IndexMatcher(this, smode);
    }

    public void setDita(boolean dita) {
        this.dita = dita;
    }

    /**
     * Set the minimum number of rules required to justify making an index
     *
     * @param min minimum number of rules to index
     */
    public void setMinRules(int min) {
        minRules = min;
    }

    /**
     * Ancestor-qualified patterns still need their upper pattern tested after the index lookup, so
     * they get the subclass; other rules add no test of their own.
     */
    private RuleCase makeRuleCase(Rule rule) {
        Pattern p = rule.getPattern();
        if (p instanceof AncestorQualifiedPattern) {
            return new AncestorQualifiedRuleCase(rule);
        }
        return new RuleCase(rule);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("comparisonPredicateIndexes");
        for (IndexBase ib : indicies.keySet()) {
            out.startElement("indexSet");
            ib.explain(out);
            indicies.get(ib).explain(out);
            out.endElement();
        }
        out.endElement();
    }

    /**
     * Counts indexes, giving 0 when the map is null.
     */
    public int size() {
        return (indicies != null && indicies.size() > 0 ? indicies.size() : 0);
    }

    /**
     * One rule filed under a key; the base pattern is tested by IndexBase.eval and the value by
     * the key lookup, so this base version accepts every item.
     */
    public class RuleCase {
        public ObjectValue<Rule> rule;

        public RuleCase(Rule rule) {
            this.rule = new ObjectValue<>(rule);
        }

        public boolean matches(Item node, XPathContext context) throws XPathException {
            return true;
        }

        public void explain(ExpressionPresenter out) {
            out.startElement("ruleCase");
            rule.getObject().export(out,false);
            out.endElement();
        }
    }

    /**
     * Keeps the upper pattern and axis of an ancestor-qualified rule, because the index covers
     * only the predicate of its base pattern.
     */
    public class AncestorQualifiedRuleCase extends RuleCase {

        public Pattern upperPattern;
        public int upwardsAxis;


        public AncestorQualifiedRuleCase(Rule rule) {
            super(rule);
            AncestorQualifiedPattern aqp = (AncestorQualifiedPattern) rule.getPattern();
            upperPattern = aqp.getUpperPattern();
            upwardsAxis = aqp.getUpwardsAxis();
        }

        public void explain(ExpressionPresenter out) {
            out.startElement("ancestorQualifiedRuleCase");
            out.emitAttribute("axis", Integer.toString(upwardsAxis));
            upperPattern.export(out);
            rule.getObject().export(out,false);
            out.endElement();
        }

        @Override
        public boolean matches(Item item, XPathContext context) throws XPathException {
            // Non-node items never match; nodes are tested with a null anchor.
            return super.matches(item, context) && item instanceof NodeInfo && matchesUpperPattern((NodeInfo) item, null, context);
        }

        private boolean matchesUpperPattern(NodeInfo node, NodeInfo anchor,
                                            XPathContext context) throws XPathException {
            // ANCESTOR starts at the parent, ANCESTOR_OR_SELF at the node itself, and PARENT tests
            // one step only; each walk stops at the first match, at the anchor, or above the root,
            // and any other axis raises an XPathException.
            switch (upwardsAxis) {
                case AxisInfo.ANCESTOR: {
                    NodeInfo anc = node.getParent();
                    while (anc != null) {
                        if (upperPattern.matchesBeneathAnchor(anc, anchor, context)) {
                            return true;
                        }
                        if (anc.isSameNodeInfo(anchor)) {
                            break;
                        }
                        anc = anc.getParent();
                    }
                    return false;
                }

                case AxisInfo.ANCESTOR_OR_SELF: {
                    NodeInfo anc = node;
                    while (anc != null) {
                        if (upperPattern.matchesBeneathAnchor(anc, anchor, context)) {
                            return true;
                        }
                        if (anc.isSameNodeInfo(anchor)) {
                            break;
                        }
                        anc = anc.getParent();
                    }
                    return false;
                }

                case AxisInfo.PARENT: {
                    NodeInfo par = node.getParent();
                    return par != null && upperPattern.matchesBeneathAnchor(par, anchor, context);
                }

                default:
                    throw new XPathException("Unsupported axis " +
                            AxisInfo.axisName[upwardsAxis] + " in pattern");
            }
        }
    }

    public class RuleIndex {
        /**
         * Filled by add in the order rules arrive; optimize turns these pairs into ruleCases.
         */
        private List<ValueObject<Rule>> valueObjects = new ArrayList<>();
        /**
         * Empty until optimize runs with enough pairs; each list keeps the order of valueObjects,
         * so rules sharing a key appear in the order they were added.
         */
        private Map<AtomicMatchKey, List<RuleCase>> ruleCases = new HashMap<>();

        public void add(ValueObject<Rule> vo) {
            valueObjects.add(vo);
        }

        /**
         * Gives null, not an empty iterator, when no rule is filed under the key, so callers must
         * test for null.
         */
        Iterator<RuleCase> iterator(AtomicMatchKey amk) {
            List<RuleCase> rules = ruleCases.get(amk);
            return (rules != null) ? rules.iterator() : null;
        }

        /**
         * Assumption at this point is that we've added all of the rules, so we can make a full
         * index.
         */
        public void optimize(int minRules) {
            // Below the threshold nothing is built, size() stays 0 and the outer optimize drops
            // this index; with minRules 6, five rules on @id with one literal each give 5 pairs
            // and no index.
            if (valueObjects.size() >= minRules) {
                for (ValueObject<Rule> vo : valueObjects) {
                    // Equal keys from different rules share one list, and a rule whose literal
                    // repeats a value, such as ("a","a"), gets two entries.
                    List<RuleCase> ruleCases = this.ruleCases.get(vo.key);
                    if (ruleCases == null) {
                        ruleCases = new ArrayList<>();
                        this.ruleCases.put(vo.key, ruleCases);
                    }
                    Rule r = vo.value.getObject();
                    ruleCases.add(makeRuleCase(r));
                }
            }
        }

        public void explain(ExpressionPresenter out) {
            out.startElement("ruleIndex");

            for (AtomicMatchKey atomicMatchKey : ruleCases.keySet()) {
                out.startElement("ruleCases");
                out.emitAttribute("key", atomicMatchKey.asAtomic().getStringValue());
                for (RuleCase rc : ruleCases.get(atomicMatchKey)) {
                    rc.explain(out);
                }

                out.endElement();
            }
            out.endElement();
        }

        /**
         * Counts distinct keys, not rules.
         */
        public int size() {
            return ruleCases.size();
        }
    }

    /**
     * Must run after every add; replaces indicies with a new map holding only indexes that built
     * at least one key.
     */
    public void optimize() {
        Map<IndexBase, RuleIndex> fullIndicies = new HashMap<>();
        for (IndexBase ib : indicies.keySet()) {
            RuleIndex ri = indicies.get(ib);

            ri.optimize(minRules);
            if (ri.size() > 0) {
                fullIndicies.put(ib, ri);
            }
        }
        indicies = fullIndicies;
    }

    /**
     * Identifies one index: the pattern an item must match, the expression whose values become
     * lookup keys, and the comparer whose collation separates otherwise equal indexes.
     */
    public abstract class IndexBase {
        public Pattern basePattern;
        public Expression comparisonLHS;
        public AtomicComparer comparer;

        public abstract boolean equals(Object other);

        /**
         * The constant hash puts all IndexBase keys in one HashMap bucket, so equality is decided
         * by equals alone.
         */
        public int hashCode() {
            return (1);
        }

        /**
         * Returns null when the item lies outside the base pattern, otherwise an iterator over the
         * values to look up.
         */
        public abstract SequenceIterator eval(Item item, XPathContext context) throws XPathException;

        public SequenceIterator makeIterator(Item item, XPathContext context) throws XPathException {
            // A minor context whose current item is the given item lets a relative expression such
            // as @id be evaluated against that item.
            XPathContext c2 = context.newMinorContext();
            ManualIterator si = new ManualIterator(item);
            c2.setCurrentIterator(si);
            SequenceIterator iter = comparisonLHS.iterate(c2);
            return (iter);
        }

        public void explain(ExpressionPresenter out) {
            out.startElement("indexBase");
            out.emitAttribute("comp", comparer.toString());
            basePattern.export(out);
            comparisonLHS.export(out);
            out.endElement();
        }
    }

    /**
     * Pattern with Predicate where Predicate is a comparison with index on LHS.
     */
    private class IndexBasePP extends IndexBase {
        IndexBasePP(Pattern base, Expression lhs, AtomicComparer comparer) {
            this.basePattern = base;
            this.comparisonLHS = lhs;
            this.comparer = comparer;
        }

        /**
         * Two rules share an index when base pattern, compared expression and collation URI all
         * agree; the comparer objects themselves are not compared.
         */
        public boolean equals(Object other) {
            if (other instanceof IndexBasePP) {
                IndexBasePP ib = (IndexBasePP) other;
                return (basePattern.equals(ib.basePattern)
                        &&
                        comparisonLHS.equals(ib.comparisonLHS)
                        &&
                        comparer.getCollator().getCollationURI().equals(
                                ib.comparer.getCollator().getCollationURI()));
            } else {
                return (false);
            }
        }

        public SequenceIterator eval(Item item, XPathContext context) throws XPathException {
            if (basePattern.matches(item, context)) {
                return makeIterator(item, context);
            } else {
                // Null tells the caller that no rule in this index can match the item.
                return (null);
            }
        }
    }

    /**
     * Pairs a proposed index with the expression supplying its values; add keeps it only when that
     * expression is a Literal.
     */
    private class IndexAndRHS {
        public IndexBase ib;
        public Expression values;

        public IndexAndRHS(IndexBase ib, Expression values) {
            this.ib = ib;
            this.values = values;
        }
    }

    public class ValueObject<R> {
        public AtomicMatchKey key;
        public ObjectValue<R> value;

        ValueObject(AtomicValue key, R value) {
            // asMapKey gives a key suited to HashMap lookup, so equal values from different
            // literals reach the same entry.
            this.key = key.asMapKey();
            this.value = new ObjectValue<>(value);
        }

    }

    private IndexAndRHS maybeIndexable(Rule r) {
        Pattern p = r.getPattern();

        // In DITA mode a predicate or ancestor-qualified pattern returns the DITA result even when
        // it is null, so the plain comparison form is never tried for those patterns.
        if (dita) {
            if (p instanceof PatternWithPredicate) {
                return (maybeDITAIndexable((PatternWithPredicate) p));
            } else if (p instanceof AncestorQualifiedPattern) {
                return (maybeDITAIndexable((AncestorQualifiedPattern) p));
            }
        }
        if (p instanceof PatternWithPredicate) {
            return (maybeIndexable((PatternWithPredicate) p));
        } else if (p instanceof AncestorQualifiedPattern) {
            return (maybeIndexable((AncestorQualifiedPattern) p));
        }
        return (null);
    }

    private IndexAndRHS maybeIndexable(PatternWithPredicate p) {
        Expression pred = p.getPredicate();
        if (pred instanceof ComparisonExpression) {
            ComparisonExpression ce = (ComparisonExpression) p.getPredicate();
            // Only equality comparisons qualify; ordering operators are left unindexed.
            if (ce.getSingletonOperator() == Token.FEQ) {
                // For a GeneralComparison with comparison cardinality 1 and the literal on the left,
                // the sides are swapped: the right operand becomes the indexed expression and the
                // left one supplies the values.
                if (ce instanceof GeneralComparison
                        && ((GeneralComparison) ce).getComparisonCardinality() == 1
                        && ce.getLhsExpression() instanceof Literal) {
                    return (new IndexAndRHS(
                            new IndexBasePP(p.getBasePattern(), ce.getRhsExpression(),
                                    ce.getAtomicComparer()),
                            ce.getLhsExpression()));
                }
                // Default orientation: the left side is indexed and the right side supplies
                // values; a comparison that is not a GeneralComparison is never swapped, so with
                // its literal on the left add rejects it unless the right side is also a Literal.
                return (new IndexAndRHS(
                        new IndexBasePP(p.getBasePattern(), ce.getLhsExpression(),
                                ce.getAtomicComparer()),
                        ce.getRhsExpression()));
            }
        }
        return (null);
    }

    public IndexAndRHS maybeIndexable(AncestorQualifiedPattern p) {
        // Only the base pattern's predicate is indexed; the upper pattern is tested later through
        // AncestorQualifiedRuleCase.
        if (p.getBasePattern() instanceof PatternWithPredicate) {
            return (maybeIndexable((PatternWithPredicate) p.getBasePattern()));
        } else {
            return (null);
        }
    }

    /**
     * Attribute name with no namespace, matched against the node test of the contains() argument.
     */
    static StructuredQName classQName = new StructuredQName("", "", "class");
    static StringLiteral whitespaceRegex = new StringLiteral("\\s+");

    public IndexAndRHS maybeDITAIndexable(PatternWithPredicate p) {
        Expression pred = p.getPredicate();
        // Accepted form: contains(X, " lit ") where the important adjunct of X is an
        // attribute-axis step named class and the literal begins and ends with a space.
        if (pred instanceof SystemFunctionCall) {
            SystemFunctionCall sfc = (SystemFunctionCall) pred;
            if (sfc.isCallOn(Contains.class)) {
                Expression lhs = sfc.getArg(0);
                ExpressionADJ adj = Adjunct.getExpressionAdjunct(lhs);
                ExpressionADJ imp = adj.important();
                if (imp instanceof AxisExpressionADJ) {
                    if (((AxisExpressionADJ) imp).getAxis() == AxisInfo.ATTRIBUTE) {
                        if (classQName.equals(((AxisExpressionADJ) imp).getNodeTest().getMatchingNodeName())) {
                            Expression rhs = sfc.getArg(1);
                            if (rhs instanceof StringLiteral) {
                                String v = ((StringLiteral) rhs).getStringValue();
                                if (v.startsWith(" ") && v.endsWith(" ")) {
                                    // Outer whitespace is stripped, so the literal " topic/p "
                                    // becomes the key "topic/p".
                                    StringLiteral sl = new StringLiteral(v.replaceAll("^\\s+|\\s++$", ""));
                                    // The indexed expression becomes tokenize(X, "\s+") under
                                    // codepoint comparison, so an @class value "a topic/p b"
                                    // yields "topic/p" among its keys and finds the rule.
                                    Expression expr = SystemFunction.makeCall(
                                            "tokenize", sfc.getRetainedStaticContext(), lhs, whitespaceRegex);
                                    return ( new IndexAndRHS(
                                            new IndexBasePP(p.getBasePattern(), expr,
                                                    CodepointCollatingComparer.getInstance()),
                                            sl));
                                }
                            }
                        }
                    }
                }

            }
        }
        // Any other predicate shape is left unindexed in DITA mode.
        return null;
    }

    public IndexAndRHS maybeDITAIndexable(AncestorQualifiedPattern p) {
        if (p.getBasePattern() instanceof PatternWithPredicate) {
            return (maybeDITAIndexable((PatternWithPredicate) p.getBasePattern()));
        } else {
            return (null);
        }
    }


    public ComparisonPredicateIndex() {
        // Starts with an empty map so add can be called straight away.
        indicies = new HashMap<>();
    }

    /**
     * Rules that no supported form matches, or whose value side is not a literal, are not indexed.
     */
    public void add(Rule r) {
        IndexAndRHS iv = maybeIndexable(r);
        // A variable or path on the value side leaves the rule unindexed.
        if (iv != null && iv.values instanceof Literal) {
            IndexBase base = iv.ib;
            // Rules whose IndexBase values are equal share one RuleIndex.
            RuleIndex ruleIndex = indicies.get(base);
            if (ruleIndex == null) {
                ruleIndex = new RuleIndex();
                indicies.put(base, ruleIndex);
            }
            // Each atomic item of the literal becomes its own key for the same rule, so ("a","b")
            // registers the rule twice.
            GroundedValue gv = ((Literal) iv.values).getValue();
            UnfailingIterator iter = gv.iterate();
            Item item;
            while ((item = iter.next()) != null) {
                // Each item of the literal is cast to AtomicValue and becomes its own key for this
                // rule.
                ruleIndex.add(new ValueObject<>((AtomicValue) item, r));
            }
        }
    }

}
