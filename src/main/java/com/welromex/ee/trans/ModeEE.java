package com.welromex.ee.trans;

import com.welromex.ee.optim.RuleOptimized;
import com.welromex.ee.pattern.PatternOptimizationEE;
import com.welromex.ee.pattern.preconditions.EmptyPreconditions;
import com.welromex.ee.pattern.preconditions.Matcher;
import com.welromex.ee.pattern.preconditions.PreconditionSet;
import com.welromex.ee.pattern.preconditions.RealPreconditions;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.trans.ModePE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.om.FingerprintedNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternOptimization;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.RuleSearchState;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

public class ModeEE extends ModePE {


    /**
     * Preconditions enforced by the rules of this mode
     */

    protected PreconditionSet rulePreconditions;

    /**
     * Pattern optimization options
     */

    protected PatternOptimizationEE patternOptimization;


    /**
     * Create a Mode with a specified name
     *
     * @param modeName     The QName identifying the mode (if any)
     * @param compilerInfo the CompilerInfo
     */

    public ModeEE(StructuredQName modeName, CompilerInfo compilerInfo) {
        super(modeName);
        // Until computePreconditions replaces it, the empty set leaves rule matching to the
        // patterns alone.
        rulePreconditions = new EmptyPreconditions();
        PatternOptimization pOpt = compilerInfo.getPatternOptimization();
        if (pOpt != null && pOpt.isOptimize()) {
            // Left null unless the compiler has pattern optimization switched on. optimizeRules()
            // reads it without checking, while explainTemplateRules tests it for null.
            patternOptimization = (PatternOptimizationEE) pOpt;
        }
        init();
    }

    private void init() {

    }


    /**
     * Every rule in this mode is a RuleOptimized. The casts in computePreconditions and
     * optimizeRules depend on this.
     */
    @Override
    public Rule makeRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        return new RuleOptimized(pattern, action, precedence, minImportPrecedence, priority, sequence);
    }

    @Override
    protected RuleSearchState makeRuleSearchState() {
        return rulePreconditions.makeRuleSearchState(this);
    }


    /**
     * Get the chain of rules for the name of an element or attribute node
     *
     * @param node                 the node we want to match
     * @param context              the dynamic XPath evaluation context
     * @return the head of the rule chain for the node's name, or null if the node
     *         is neither an element nor an attribute
     */

    public Rule getNamedNodeChain(NodeInfo node, XPathContext context) {
        // Fingerprinted nodes use the integer-keyed maps directly. Other nodes fall back to lookup
        // by URI and local name. Nodes that are neither elements nor attributes give null.
        if (node instanceof FingerprintedNode) {
            switch (node.getNodeKind()) {
                case Type.ELEMENT:
                    return namedElementRuleChains.get(((FingerprintedNode) node).getFingerprint());
                case Type.ATTRIBUTE:
                    return namedAttributeRuleChains.get(((FingerprintedNode) node).getFingerprint());
                default:
                    break;
            }
        } else {
            // no fingerprint available - look up the chain by URI and local name
            switch (node.getNodeKind()) {
                case Type.ELEMENT:
                case Type.ATTRIBUTE:
                    return getNamedRuleChain(context, node.getNodeKind(), node.getURI(), node.getLocalPart());
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Get the chain of rules for unnamed nodes of the same kind as the given node
     *
     * @param node                 the node we want to match
     * @return the head of the rule chain for the node's kind
     */

    public Rule getUnnamedNodeChain(NodeInfo node) {
        switch (node.getNodeKind()) {
            case Type.ELEMENT:
                return unnamedElementRuleChain;
            case Type.ATTRIBUTE:
                return unnamedAttributeRuleChain;
            case Type.TEXT:
                return textRuleChain;
            case Type.PROCESSING_INSTRUCTION:
                return processingInstructionRuleChain;
            case Type.COMMENT:
                return commentRuleChain;
            case Type.DOCUMENT:
                return documentRuleChain;
            case Type.NAMESPACE:
                return namespaceRuleChain;
            default:
                // Every node kind is listed above, so reaching this case means an unexpected kind
                // value.
                throw new AssertionError("Unknown node kind");
        }
    }

    /**
     * Runs in three passes whose order matters. The first pass collects every rule's preconditions
     * into one set. Only after process() has run does getIndexes() hold the index of each
     * precondition, so reducing and indexing must come second, and evaluation third. Exceptions
     * from each pass are dropped, so a rule that fails is simply left as it was.
     */
    public void computePreconditions() {

        rulePreconditions = new RealPreconditions(patternOptimization);

        // Perform static analysis and optimization of predicates in
        // pattern, driven by type information on the target node

        Mode.RuleAction action = new RuleTypeAction() {
            ItemType type;

            public void setType(ItemType type) {
                this.type = type;
            }

            public void processRule(Rule r) {
                ((RuleOptimized) r).findPreconditions(patternOptimization, this.type);
                rulePreconditions.addAll(((RuleOptimized) r).getPreconditions());
            }

        };

        try {
            processRulesTyped((RuleTypeAction) action);
        } catch (XPathException err) {
            // Ignored here as we're not throwing any relevant exception.
        }

        rulePreconditions.process();
        final Map<Expression, Integer> indexes = rulePreconditions.getIndexes();

        action = new Mode.RuleAction() {
            public void processRule(Rule r) {
                ((RuleOptimized) r).reduceAndIndexPreconditions(indexes);
            }
        };
        try {
            processRules(action);
        } catch (XPathException err) {
            // Ignored here as we're not throwing any relevant exception.
        }

        action = new Mode.RuleAction() {
            public void processRule(Rule r) {
                ((RuleOptimized) r).evalPreconditions(patternOptimization);
            }
        };
        try {
            processRules(action);
        } catch (XPathException err) {
            // Ignored here as we're not throwing any relevant exception.
        }
    }

    /**
     * Predicate:  test if the rule matches a given node
     *
     * @param r               the rule
     * @param item            the item we are matching (not necessarily a node)
     * @param context         XPath dynamic evaluation context
     * @param ruleSearchState object representing the search state within a template rule chain.
     * @return true if the rule matches
     * @throws XPathException if an error occurs
     */

    @Override
    protected boolean ruleMatches(Rule r, Item item, XPathContextMajor context, RuleSearchState ruleSearchState) throws XPathException {
        if (r.isAlwaysMatches()) {
            return true;
        }

        if (r instanceof RuleOptimized) {
            // The cast holds because makeRuleSearchState takes the search state from
            // rulePreconditions. The cheap indexed precondition check runs first, and the full
            // pattern match runs only if it passes.
            return ((Matcher) ruleSearchState).check(((RuleOptimized) r).getPreconditionIndexes(), item, context) &&
                    r.matches(item, context);
        }
        return r.matches(item, context);
    }

    /**
     * Process the document and unnamed element rule chains of this Mode,
     * telling the action the node type of each chain before it is processed
     *
     * @param action an object that is called to process each template rule
     *               contained in the rule chain
     * @throws XPathException if thrown during the processing of any rule
     *                        in the rule chain
     */

    public void processRulesTyped(RuleTypeAction action) throws XPathException {
        // Only the document chain and the unnamed element chain are visited. Named, attribute,
        // text and other chains get no typed precondition analysis. The same action object is
        // reused, and setType tells it the node kind of the chain it is about to see.
        processRuleChain(documentRuleChain, setType(action, NodeKindTest.DOCUMENT));
        processRuleChain(unnamedElementRuleChain, setType(action, NodeKindTest.ELEMENT));
    }


    /**
     * Check that every template rule in this mode is streamable
     */

    @Override
    public void computeStreamability() throws XPathException {
        // Stops at the first rule whose body is free-ranging or roaming. The message lists every
        // reason the analysis collected for that rule.
        Mode.RuleAction action = new Mode.RuleAction() {
            public void processRule(Rule r) throws XPathException {
                TemplateRule t = (TemplateRule) r.getAction();
                List<String> reasons = new ArrayList<>();
                PostureAndSweep ps = t.getBody().getStreamability(false, ContextItemStaticInfo.DEFAULT, reasons);
                if (ps.getSweep() == Sweep.FREE_RANGING || ps.getPosture() == Posture.ROAMING) {
                    String message = "Stylesheet packaging problem: reloaded template is not streamable. ";
                    for (String reason : reasons) {
                        message += reason + ". ";
                    }
                    throw new XPathException(message);
                }
            }
        };
        processRules(action);
    }

    /**
     * For a streamable mode, check that the template rules are streamable, and
     * make inversions of the consuming template rules. A template rule whose streamability
     * cannot be confirmed is a static error.
     * @throws net.sf.saxon.trans.XPathException
     */

    @Override
    public void invertStreamableTemplates() throws XPathException {
        // check that all the streamable template rules are actually streamable,
        // because only then can we be sure that connecting them by inversion-generated
        // modes will deliver a valid stream of events.

        if(isDeclaredStreamable()) {
            // This pass may clear the mode's streamable flag when any rule's template is not
            // declared streamable. The second isDeclaredStreamable() test below then fails, so no
            // template in the mode gets inverted.
            Mode.RuleAction check = new Mode.RuleAction() {
                public void processRule(Rule r) throws XPathException {
                    TemplateRule t = (TemplateRule)r.getAction();
                    // A known posture and sweep means streamability was already settled. Only a
                    // template without one is analysed again here, and it is rejected with
                    // XTSE3430 if it fails.
                    if (t.getBody().getPostureAndSweepIfKnown() == null &&
                            !t.isActuallyStreamable(true, new ArrayList<String>()) ) {
                        throw new XPathException("Template rule is not streamable", "XTSE3430", t);
                    }
                    if (!t.isDeclaredStreamable()) {
                        setStreamable(false);
                    }
                }
            };
            processRules(check);
        }

        // Inversion should be applied only to the consuming templates.

        if(isDeclaredStreamable()) {

            // Only consuming templates are inverted. All others keep their ordinary bodies.
            Mode.RuleAction action = new Mode.RuleAction() {
                public void processRule(Rule r) throws XPathException {
                    TemplateRule t = (TemplateRule) r.getAction();
                    if (t.getBody().getSweep() == Sweep.CONSUMING) {
                        t.makeInversion();
                    }
                }
            };
            processRules(action);
        }

    }


    /**
     * Sets the type on the action and returns that same action, so the type holds until the next
     * call changes it.
     */
    protected RuleTypeAction setType(RuleTypeAction action, ItemType type) {
        action.setType(type);
        return action;
    }

    @Override
    public void optimizeRules() {
        if (patternOptimization.isPreconditions() || patternOptimization.isUseRewrites()) {
            computePreconditions();
        }

        if (patternOptimization.isUseRuleOptimization()) {
            optimizeRules(documentRuleChain, Type.DOCUMENT);
            optimizeRules(unnamedElementRuleChain, Type.ELEMENT);
            optimizeRules(namedElementRuleChains);
            optimizeRules(unnamedAttributeRuleChain, Type.ATTRIBUTE);
            optimizeRules(namedAttributeRuleChains);
            optimizeRules(textRuleChain, Type.TEXT);
            optimizeRules(commentRuleChain, Type.COMMENT);
            optimizeRules(processingInstructionRuleChain, Type.PROCESSING_INSTRUCTION);
            optimizeRules(namespaceRuleChain, Type.NAMESPACE);
            // The generic chain is passed 0 as its type because it holds no single node kind.
            optimizeRules(genericRuleChain, 0);
        }
    }

    /**
     * Optimize a rule chain for the node type to which it applies, and optimize
     * the pattern of each rule in it.
     *
     * @param r    The head of the chain to be optimized
     * @param type The type of node for which this is the appropriate chain
     */

    public void optimizeRules(Rule r, final int type) {
        RuleAction action = new RuleAction() {
            public void processRule(Rule r) throws XPathException {
                ((RuleOptimized)r).optimizeForType(type);
                ((RuleOptimized)r).optimizePattern();
            }
        };
        
        // Exceptions are printed rather than thrown, so optimization failures never stop
        // compilation.
        try {
            processRuleChain(r, action);
        } catch (XPathException e) {
            e.printStackTrace();
        }

    }

    public void optimizeRules(IntHashMap<Rule> chains) {
        IntIterator ii = chains.keyIterator();
        // Each key gets its own action so that the captured fingerprint matches the chain being
        // optimized. A failure in one chain is printed and the remaining keys are still processed.
        while (ii.hasNext()) {
            final int i = ii.next();
            RuleAction action = new RuleAction(){
                public void processRule(Rule r) throws XPathException {
                    ((RuleOptimized)r).optimizeForName(i);
                    ((RuleOptimized)r).optimizePattern();
                }
            };
            Rule r = chains.get(i);
            try {
                processRuleChain(r, action);
            } catch (XPathException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * List a rule chain
     * @param chain the head of a chain. May be null.
     * @return the rules in order of importance.
     */

    public static List<Rule> listRules(Rule chain) {
        // A null chain gives an empty list. The order follows the getNext() links.
        ArrayList<Rule> result = new ArrayList<>();
        while(chain != null) {
            result.add(chain);
            chain = chain.getNext();
        }
        return result;
    }

    /**
     * Merge two ordered lists of rules into a single list, highest rank first.
     * @param r1 the first list
     * @param r2 the second list
     * @return the merged list
     */
    public static List<Rule> orderRules(List<Rule> r1, List<Rule> r2) {
        ArrayList<Rule> result = new ArrayList<>();
        Iterator<Rule> ir1 = r1.iterator();
        Iterator<Rule> ir2 = r2.iterator();
        Rule chain1 = ir1.hasNext() ? ir1.next() : null;
        Rule chain2 = ir2.hasNext() ? ir2.next() : null;
        while (chain1 != null || chain2 != null) {
            boolean useFirst;
            if (chain1 == null) {
                useFirst = false;
            } else if (chain2 == null) {
                useFirst = true;
            } else {
                int rank = chain1.compareRank(chain2);
                if (rank > 0) {
                    useFirst = true;
                } else if (rank == 0) {
                    // On equal rank, the rule with the higher sequence comes first, and on a tie
                    // the first list wins. For example, with equal rank and sequences 3 in r1 and
                    // 5 in r2, the r2 rule is added first. If either list is empty, the result is
                    // the other list in its own order.
                    useFirst = chain1.getSequence() >= chain2.getSequence();
                } else {
                    useFirst = false;
                }
            }
            if (useFirst) {
                result.add(chain1);
                chain1 = ir1.hasNext() ? ir1.next() : null;
            } else {
                result.add(chain2);
                chain2 = ir2.hasNext() ? ir2.next() : null;
            }
        }
        return result;
    }

    /**
     * Eliminate rules from a list that have the same rank, sequence, pattern and action
     * as the rule kept before them.
     * @param in The ordered list
     * @return a new list with the eliminated items removed
     */

    public static List<Rule> deduplicateRules(List<Rule> in) {
        // The first rule is always kept.
        ArrayList<Rule> result = new ArrayList<>();
        Rule current = null;
        for (Rule r : in) {
            if (current != null) {
                // Compares only with the last rule kept, so only adjacent duplicates are removed,
                // and the input must already be ordered. Pattern and action are compared by
                // identity, not by equality.
                if (current.getRank() == r.getRank() &&
                        current.getSequence() == r.getSequence() &&
                        current.getPattern() == r.getPattern() &&
                        current.getAction() == r.getAction()) {
                    // duplicate: skip it
                } else {
                    current = r;
                    result.add(r);
                }
            } else {
                current = r;
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Merge two rule chains into a single list, highest rank first.
     * @param chain1 the head of the first chain. May be null.
     * @param chain2 the head of the second chain. May be null.
     * @return the merged list
     */

    public static List<Rule> orderRules(Rule chain1, Rule chain2) {
        ArrayList<Rule> result = new ArrayList<>();
        while (chain1 != null || chain2 != null) {
            boolean useFirst;
            if (chain1 == null) {
                useFirst = false;
            } else if (chain2 == null) {
                useFirst = true;
            } else {
                int rank = chain1.compareRank(chain2);
                if (rank > 0) {
                    useFirst = true;
                } else if (rank == 0) {
                    // Uses the same tie-break as the list version: the higher sequence first, and
                    // chain1 on equal sequence.
                    useFirst = chain1.getSequence() >= chain2.getSequence();
                } else {
                    useFirst = false;
                }
            }
            if (useFirst) {
                result.add(chain1);
                chain1 = chain1.getNext();
            } else {
                result.add(chain2);
                chain2 = chain2.getNext();
            }
        }
        return result;
    }


    /**
     * Display the contents of the mode for diagnostic purposes
     *
     * @param out the ExpressionPresenter to display the output
     */

    @Override
    public void explainTemplateRules(ExpressionPresenter out) {
        // Both fields may be null. Only what is present is shown before the inherited rule
        // listing.
        if (patternOptimization != null) {
            patternOptimization.export(out);
        }

        if (rulePreconditions != null) {
            rulePreconditions.export(out);
        }
        super.explainTemplateRules(out);
    }

    @Override
    public void reportAmbiguity(Item item, Rule r1, Rule r2, XPathContext c) throws XPathException {
        super.reportAmbiguity(item, r1, r2, c);
    }

    /**
     * Returns the node-kind test syntax for each kind, and an empty string for any other code,
     * including 0.
     */
    public static String typeName(int type) {
        switch (type) {
            case Type.ELEMENT:
                return "element()";
            case Type.ATTRIBUTE:
                return "attribute()";
            case Type.TEXT:
                return "text()";
            case Type.PROCESSING_INSTRUCTION:
                return "processing-instruction()";
            case Type.COMMENT:
                return "comment()";
            case Type.DOCUMENT:
                return "document-node()";
            case Type.NAMESPACE:
                return "namespace-node()";
            default:
                return "";
        }
    }

    /**
     * An action that is told the item type of the chain before its rules are processed.
     */
    public interface RuleTypeAction extends Mode.RuleAction {
        void setType(ItemType type);
    }

}
