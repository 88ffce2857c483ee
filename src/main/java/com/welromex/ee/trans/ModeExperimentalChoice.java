package com.welromex.ee.trans;

import com.welromex.ee.expr.WhichOf;
import com.welromex.ee.optim.CombinedChoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FingerprintedNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.BooleanExpressionPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.UniversalPattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

/**
 * A mode
 */

public class ModeExperimentalChoice extends ModeExperimental {

    /**
     * Set by the configuration that makes the mode.
     */
    public Configuration configuration;
    // In the case of "useWhichOf" these replace the rule chains.
    public CombinedChoice unnamedElementCombined;
    /**
     * Keyed by the name fingerprint, with the same keys as namedElementRuleChains; an entry also
     * draws on the unnamed element and generic chains.
     */
    public IntHashMap<CombinedChoice> namedElementCombined; //corresponds to namedElementRuleChains
    public CombinedChoice unnamedAttributeCombined;
    /**
     * Keyed by the name fingerprint; an entry also draws on the unnamed attribute chain, but not
     * on the generic chain.
     */
    public IntHashMap<CombinedChoice> namedAttributeCombined; //corresponds to namedAttributeRuleChains
    public CombinedChoice documentCombined;
    public CombinedChoice textCombined;
    public CombinedChoice commentCombined;
    public CombinedChoice processingInstructionCombined;
    public CombinedChoice namespaceCombined;
    public CombinedChoice genericCombined;
    public CombinedChoice atomicValueCombined;
    public CombinedChoice functionItemCombined;


    public ModeExperimentalChoice(
            int usage, StructuredQName modeName, CompilerInfo info) {
        super(modeName, info);
    }

    /**
     * Set only by optimizeRules, and only when rule optimization is enabled; while false, every
     * lookup goes to the superclass.
     */
    public boolean useWhichOf = false;

    /**
     * Create a "which" expression that encodes the patterns of the set of rules
     * presented in the Rule chain.
     *
     * Each rule contributes one condition, in the order of the list; patterns
     * that are neither boolean expression patterns nor universal patterns
     * contribute themselves, true when they match the context item.
     * @param rules list of rules to form part of the "which"
     * @param type the node kind of the rules
     * @param fingerprint the fingerprint of the node name
     * @return the "which" expression built from the rule conditions
     */
    public WhichOf makeWhich(List<Rule> rules, int type, int fingerprint) {

        // Holds one entry per rule, in rule order, so condition i always belongs to rules.get(i).
        ArrayList<Expression> conditions = new ArrayList<Expression>();
        for (Rule r : rules) {
            Pattern p = r.getPattern();
            Expression cond = null;
            if (p instanceof BooleanExpressionPattern) {
                // The condition is a copy of the pattern's expression. Only a let at its top level
                // has its slot renumbered to 0; nested lets keep their slots.
                cond = ((BooleanExpressionPattern) p).getExpression().copy();
                if (cond instanceof LetExpression) {
                    ((LetExpression) cond).setSlotNumber(0);
                }
            } else if (p instanceof UniversalPattern) {
                cond = Literal.makeLiteral(BooleanValue.TRUE);
            } else {
                cond = p;
            }

            conditions.add(cond);
        }

        return new WhichOf(conditions.toArray(new Expression[0]));
    }


    /**
     * With useWhichOf, a node's rule is the choice of the combined choices for its kind and name.
     */
    @Override
    public Rule getRule(Item item, XPathContext context) throws XPathException {
        if (useWhichOf && item instanceof NodeInfo) {
            return getChoice((NodeInfo) item, context);
        }
        return super.getRule(item, context);
    }

    /**
     * With useWhichOf, next-match takes the choice that follows the current rule in the combined choices.
     */
    @Override
    public Rule getNextMatchRule(Item item, Rule currentRule, XPathContext context) throws XPathException {
        if (useWhichOf && item instanceof NodeInfo) {
            return getChoice((NodeInfo) item, currentRule, context);
        }
        return super.getNextMatchRule(item, currentRule, context);
    }

    /**
     * The combined choices cover only nodes. Atomic values and function items always take the
     * superclass path, even when useWhichOf is set.
     */
    @Override
    public Rule getRule(Item item, int min, int max, XPathContext context) throws XPathException {

        Rule bestRule = null;

        // In the case that we are restricted to nodes, use WhichOf
        if (useWhichOf && item instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) item;
            bestRule = getChoice(node, min, max, context);
        } else
        bestRule = super.getRule(item, min, max, context);

        return bestRule;
    }

    /**
     * Builds a choice for each named chain, over the named chain plus the unnamed chain, keeping
     * the same fingerprint keys. This overload, used for attributes, leaves out the generic chain.
     */
    public IntHashMap<CombinedChoice> makeCombined(IntHashMap<Rule> chains, Rule unnamed, int type) {
               IntHashMap<CombinedChoice> result = new IntHashMap<CombinedChoice>();
               IntIterator ii = chains.keyIterator();
               while (ii.hasNext()) {
                   int i = ii.next();
                   result.put(i, new CombinedChoice(this, chains.get(i), unnamed, type, i));
               }
               return result;
           }

    /**
     * Same as above, but each choice also draws on the generic chain; used for elements.
     */
    public IntHashMap<CombinedChoice> makeCombined(IntHashMap<Rule> chains, Rule unnamed, Rule generic, int type) {
               IntHashMap<CombinedChoice> result = new IntHashMap<CombinedChoice>();
               IntIterator ii = chains.keyIterator();
               while (ii.hasNext()) {
                   int i = ii.next();
                   result.put(i, new CombinedChoice(this, chains.get(i), unnamed, generic, type, i));
               }
               return result;
           }

    /**
     * Get matching choice arms for a given node, according to the combined choices
     * for its node kind. For elements and attributes, the choices for the node's
     * name take precedence over the unnamed choices.
     * @param node the node we're trying to match
     * @param context the current XPathContext
     * @return the choice of rule in the group that is the preferred one.
     * @throws XPathException
     */
    public Rule getChoice(NodeInfo node, XPathContext context) throws XPathException {

        switch (node.getNodeKind()) {
            case Type.ELEMENT:
                return getChoice(node, namedElementCombined, unnamedElementCombined, context);
            case Type.ATTRIBUTE:
                return getChoice(node, namedAttributeCombined, unnamedAttributeCombined, context);
            case Type.TEXT:
                return getChoice(node, textCombined, context);
            case Type.PROCESSING_INSTRUCTION:
                return getChoice(node, processingInstructionCombined, context);
            case Type.COMMENT:
                return getChoice(node, commentCombined, context);
            case Type.DOCUMENT:
                return getChoice(node, documentCombined, context);
            case Type.NAMESPACE:
                return getChoice(node, namespaceCombined, context);
            default:
                throw new AssertionError("Unknown node kind");
        }
    }

    /**
     * Same dispatch as the plain form, with currentRule passed through to the chosen set
     * unchanged.
     */
    public Rule getChoice(NodeInfo node, Rule currentRule, XPathContext context) throws XPathException {

        switch (node.getNodeKind()) {
            case Type.ELEMENT:
                return getChoice(node, namedElementCombined, unnamedElementCombined, currentRule, context);
            case Type.ATTRIBUTE:
                return getChoice(node, namedAttributeCombined, unnamedAttributeCombined, currentRule, context);
            case Type.TEXT:
                return getChoice(node, textCombined, currentRule, context);
            case Type.PROCESSING_INSTRUCTION:
                return getChoice(node, processingInstructionCombined, currentRule, context);
            case Type.COMMENT:
                return getChoice(node, commentCombined, currentRule, context);
            case Type.DOCUMENT:
                return getChoice(node, documentCombined, currentRule, context);
            case Type.NAMESPACE:
                return getChoice(node, namespaceCombined, currentRule, context);
            default:
                throw new AssertionError("Unknown node kind");
        }

    }

    /**
     * Same dispatch, with min and max passed through unchanged to the chosen set.
     */
    public Rule getChoice(NodeInfo node, int min, int max, XPathContext context) throws XPathException {

        switch (node.getNodeKind()) {
            case Type.ELEMENT:
                return getChoice(node, namedElementCombined, unnamedElementCombined, min, max, context);
            case Type.ATTRIBUTE:
                return getChoice(node, namedAttributeCombined, unnamedAttributeCombined, min, max, context);
            case Type.TEXT:
                return getChoice(node, textCombined, min, max, context);
            case Type.PROCESSING_INSTRUCTION:
                return getChoice(node, processingInstructionCombined, min, max, context);
            case Type.COMMENT:
                return getChoice(node, commentCombined, min, max, context);
            case Type.DOCUMENT:
                return getChoice(node, documentCombined, min, max, context);
            case Type.NAMESPACE:
                return getChoice(node, namespaceCombined, min, max, context);
            default:
                throw new AssertionError("Unknown node kind");
        }

    }

    /**
     * A named set, when present, is used instead of the unnamed one; the two are not consulted
     * together.
     */
    public Rule getChoice(
            NodeInfo node, IntHashMap<CombinedChoice> named,
            CombinedChoice unnamed, XPathContext context) throws XPathException {

        CombinedChoice n = getChoiceSet(node, named);
        if (n != null) {
            return getChoice(node, n, context);
        } else
            return getChoice(node, unnamed, context);
    }

    public Rule getChoice(
            NodeInfo node, IntHashMap<CombinedChoice> named,
            CombinedChoice unnamed, Rule currentRule, XPathContext context) throws XPathException {

        CombinedChoice n = getChoiceSet(node, named);
        if (n != null) {
            return getChoice(node, n, currentRule, context);
        } else
            return getChoice(node, unnamed, currentRule, context);
    }

    public Rule getChoice(
            NodeInfo node, IntHashMap<CombinedChoice> named,
            CombinedChoice unnamed, int min, int max, XPathContext context) throws XPathException {

        CombinedChoice n = getChoiceSet(node, named);
        if (n != null) {
            return getChoice(node, n, min, max, context);
        } else
            return getChoice(node, unnamed, min, max, context);
    }


    /**
     * Returns null when the map is null or empty, or holds no entry for the node's name; the
     * caller then falls back to the unnamed set.
     */
    public CombinedChoice getChoiceSet(NodeInfo node, IntHashMap<CombinedChoice> choices) {
        if (choices != null && choices.size() > 0) {
            int fp;
            if (node instanceof FingerprintedNode) {
                fp = ((FingerprintedNode) node).getFingerprint();
            } else {
                NamePool pool = node.getTreeInfo().getConfiguration().getNamePool();
                // For nodes that do not carry a fingerprint, one is obtained from the
                // configuration's name pool. Masking with 0xfffff keeps the low 20 bits, so the
                // key is comparable with what FingerprintedNode returns.
                fp = pool.allocate(node.getPrefix(), node.getURI(), node.getLocalPart()) & NamePool.FP_MASK;
            }
            return choices.get(fp);
        }
        return null;
    }



    /**
     * A null set means no rules of this kind, so no rule is returned.
     */
    public Rule getChoice(NodeInfo node, CombinedChoice choices, XPathContext context) throws XPathException {
        Rule r = null;
        if (choices != null) {
            r = choices.getChoice(node, context);
        }
        return r;
    }

    public Rule getChoice(NodeInfo node, CombinedChoice choices, int min, int max, XPathContext context) throws XPathException {
        Rule r = null;
        if (choices != null) {
            r = choices.getChoice(node, min, max, context);
        }
        return r;
    }

    public Rule getChoice(NodeInfo node, CombinedChoice choices, Rule currentRule, XPathContext context) throws XPathException {
        Rule r = null;
        if (choices != null) {
            r = choices.getChoice(node, currentRule, context);
        }
        return r;
    }

    /**
     * Perform optimization on contained rules
     */
    @Override
    public void optimizeRules() {

        // Experimental
        if (patternOptimization.isPreconditions() || patternOptimization.isUseRewrites()) {
            // Preconditions are computed before the chains are indexed or optimized.
            computePreconditions();
        }
        if (patternOptimization.isUseIndexRules()) {
            // only the unnamed element rules are indexed
            elementRuleIndex = indexRules(unnamedElementRuleChain, genericRuleChain);
        }
        if (patternOptimization.isUseRuleOptimization()) {
            // Every chain is optimized before any combined choice is built, so the combined
            // choices are built from the optimized chains.
            optimizeRules(documentRuleChain, Type.DOCUMENT);
            optimizeRules(unnamedElementRuleChain, Type.ELEMENT);
            optimizeRules(namedElementRuleChains);
            optimizeRules(unnamedAttributeRuleChain, Type.ATTRIBUTE);
            optimizeRules(namedAttributeRuleChains);
            optimizeRules(textRuleChain, Type.TEXT);
            optimizeRules(commentRuleChain, Type.COMMENT);
            optimizeRules(processingInstructionRuleChain, Type.PROCESSING_INSTRUCTION);
            optimizeRules(namespaceRuleChain, Type.NAMESPACE);
            optimizeRules(genericRuleChain, 0);

            useWhichOf = patternOptimization.isUseWhichOfExpressions();
            if (useWhichOf) {
                // Document, attribute and namespace choices are built without the generic chain.
                // Element, text, comment and processing-instruction choices include it.
                documentCombined = new CombinedChoice(this, documentRuleChain, Type.DOCUMENT);
                unnamedElementCombined = new CombinedChoice(this, unnamedElementRuleChain, genericRuleChain, Type.ELEMENT);
                namedElementCombined = makeCombined(namedElementRuleChains, unnamedElementRuleChain, genericRuleChain, Type.ELEMENT);
                unnamedAttributeCombined = new CombinedChoice(this, unnamedAttributeRuleChain, Type.ATTRIBUTE);
                namedAttributeCombined = makeCombined(namedAttributeRuleChains, unnamedAttributeRuleChain, Type.ATTRIBUTE);
                textCombined = new CombinedChoice(this, textRuleChain, genericRuleChain, Type.TEXT);
                commentCombined = new CombinedChoice(this, commentRuleChain, genericRuleChain, Type.COMMENT);
                processingInstructionCombined = new CombinedChoice(this, processingInstructionRuleChain, genericRuleChain, Type.PROCESSING_INSTRUCTION);
                namespaceCombined = new CombinedChoice(this, namespaceRuleChain, Type.NAMESPACE);

                genericCombined = new CombinedChoice(this, genericRuleChain, 0);

                // Only the unnamed element choice gets preconditions.
                unnamedElementCombined.findPreconditions(patternOptimization);

            }
        }
    }

    /**
     * Support function for iterating over all the rules in the rule chains in a SimpleMode
     */
    protected interface ChoiceAction {
        /**
         * Receives one complete combined choice per call.
         */
        public void processRule(CombinedChoice c) throws XPathException;
    }

    /**
     * Iterate over all the combined choices in a mode.
     *
     * @param action An object that performs actions on a complete combined choices set
     * @param group an optional action performed at the start and end of each group
     * @throws net.sf.saxon.trans.XPathException
     *          if the action fails
     */
    public void processRules(ChoiceAction action, RuleGroupAction group) throws XPathException {
        // genericCombined is not visited here. A null or empty choice is skipped without producing
        // any group output.
        processCombinedChoice(documentCombined, action, setGroup(group, "document-node()"));
        processCombinedChoice(unnamedElementCombined, action, setGroup(group, "element()"));
        processCombinedChoices(namedElementCombined, action, setGroup(group, "namedElements"));
        processCombinedChoice(unnamedAttributeCombined, action, setGroup(group, "attribute()"));
        processCombinedChoices(namedAttributeCombined, action, setGroup(group, "namedAttributes"));
        processCombinedChoice(textCombined, action, setGroup(group, "text()"));
        processCombinedChoice(commentCombined, action, setGroup(group, "comment()"));
        processCombinedChoice(processingInstructionCombined, action, setGroup(group, "processing-instruction()"));
        processCombinedChoice(namespaceCombined, action, setGroup(group, "namespace()"));
    }

    /**
     * chains must not be null. The outer group wraps the whole map, and each key gets its own
     * start(i)/end pair. The inner call passes a null group, so entries are not wrapped a second
     * time.
     */
    public void processCombinedChoices(
            IntHashMap<CombinedChoice> chains, ChoiceAction action,
                RuleGroupAction group) throws XPathException {
        if (chains.size()>0) {
            if (group != null) group.start();
            IntIterator ii = chains.keyIterator();
            while (ii.hasNext()) {
                int i = ii.next();
                if (group != null) group.start(i);
                CombinedChoice r = chains.get(i);
                processCombinedChoice(r, action, null);
                if (group != null) group.end();
            }
            if (group != null) group.end();
        }
    }

    public void processCombinedChoice(
            CombinedChoice r, ChoiceAction action,
                RuleGroupAction group) throws XPathException {
        // Start and end are paired only when the action actually runs, so empty choices leave no
        // trace in the output.
        if (r != null && r.size() > 0) {
            if (group != null) group.start();
            action.processRule(r);
            if (group != null) group.end();
        }
    }


    /**
     * Display the contents of this rule chain on the diagnostic stream
     */

    @Override
    public void explain(final ExpressionPresenter out) {
        if (!useWhichOf) {
            // No combined choices were built: the rule chains are explained as in the superclass
            super.explain(out);
            return;
        }
        SimpleMode.RuleGroupAction group = new SimpleMode.RuleGroupAction() {
            // Holds the label of the group about to start; start() emits it as the "type"
            // attribute.
            String type;

            public void start() {
                out.startElement("ruleSet");
                out.emitAttribute("type", type);
            }
            public void setString(String type) {
                this.type = type;
            }
            public void start(int i) {
                out.startElement("ruleChain");
                // The key is a name fingerprint, rendered as a Clark name through the presenter's
                // name pool.
                out.emitAttribute("key", out.getNamePool().getClarkName(i));
            }
            public void end() {
                out.endElement();
            }
        };

        ChoiceAction action = new ChoiceAction() {
            public void processRule(CombinedChoice c) throws XPathException {
                c.explain(out);
            }
        };

        try {
            processRules(action, group);
        } catch (XPathException err) {
            //swallow exception
        }

    }

    //Research hooks
    /**
     * Allocate slot numbers to the variable references and bindings underneath
     * an Expression, looking them up by name.
     * @param global_slots slot numbers of global variables, by symbolic name
     * @param local_slots slot numbers of local variables, by variable name
     * @param e the expression to process
     * @return the processed expression
     */
    public Expression allocateVariableSlots(
            HashMap<SymbolicName, Integer> global_slots,
            HashMap<StructuredQName, Integer> local_slots,
            Expression e) {

        // Slots are looked up by name: globals by symbolic name, locals by the QName of their
        // binding. Children are written back through setChildExpression.
        if (e == null) return null;

        //We have to be careful about the cases here...
        if (e instanceof GlobalVariableReference) {
            // A variable reference is a leaf, so there is no recursion below it.
            GlobalVariableReference gvr = (GlobalVariableReference)e;
            gvr.setBindingSlot(global_slots.get(gvr.getSymbolicName()));
            return e;
        }
        if (e instanceof LocalVariableReference) {
            LocalVariableReference lvr = (LocalVariableReference)e;
            lvr.setSlotNumber(local_slots.get(lvr.getBinding().getVariableQName()));
            return e;
        }
        // Checked before the generic operand walk, so that the binding's own slot is set before
        // the walk descends into its operands.
        if (e instanceof Assignation) {
            Assignation assignation = (Assignation)e;
            assignation.setSlotNumber(local_slots.get(assignation.getVariableQName()));
            //fix up.
            for (Operand o : assignation.operands()) {
                Expression n = allocateVariableSlots(global_slots, local_slots, o.getChildExpression());
                o.setChildExpression(n);
            }
            return assignation;
        }
        if (e.operands() != null) {
            for (Operand o : e.operands()) {
                Expression n = allocateVariableSlots(global_slots, local_slots, o.getChildExpression());
                o.setChildExpression(n);
            }
        }

        return e;

    }

    /**
     * Get the variables underneath an Expression
     * @param global receives the global variable references
     * @param local receives the local variable references
     * @param e the expression to search
     */
    public void getVariables(List<GlobalVariableReference> global, List<LocalVariableReference> local, Expression e) {

        // The branches are exclusive, so the walk never descends below a variable reference.
        if (e==null) return;

        if (e instanceof GlobalVariableReference && !global.contains(e)) {
            global.add((GlobalVariableReference)e);
        } else
        if (e instanceof LocalVariableReference && !local.contains(e)) {
            local.add((LocalVariableReference)e);
        } else
        if (e.operands() != null) {
            for (Operand o : e.operands()) {
                if (o.getChildExpression() == null) {
                    System.err.println("null operand of: " + e.toString());
                }
                getVariables(global, local, o.getChildExpression());
            }
        }
        return;
    }

   //End of Research hooks

}
