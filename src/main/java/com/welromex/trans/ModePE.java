/*
 * Sorts each template rule, as it is added, into one chain by the kind of node its pattern's item
 * type has. Elements and attributes with a single name are further split by that name's
 * fingerprint, and everything else lands in the generic chain. A lookup runs the named chain, then
 * the kind chain, then the generic chain, carrying the best rule found so far into the next
 * search, so a rule in a later chain wins only by ranking above it. Subclasses decide which named
 * and kind chain a node belongs to, and processRules walks every chain.
 */
package com.welromex.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.RuleSearchState;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

/**
 * A mode that keeps its template rules in chains by the kind of node they match and, for elements and attributes
 * of one name, by that name; rules that match items of any kind form the generic chain. A search tries only the
 * chains that the item can match: the chain for its name, the chain for its kind, then the generic chain.
 */
public abstract class ModePE extends SimpleMode {

    protected Rule documentRuleChain;
    protected Rule unnamedElementRuleChain;
    /**
     * Keyed by name fingerprint; each value is the head of the chain for that name.
     */
    protected IntHashMap<Rule> namedElementRuleChains = new IntHashMap<Rule>();
    protected Rule unnamedAttributeRuleChain;
    protected IntHashMap<Rule> namedAttributeRuleChains = new IntHashMap<Rule>();
    protected Rule textRuleChain;
    protected Rule commentRuleChain;
    protected Rule processingInstructionRuleChain;
    protected Rule namespaceRuleChain;
    /**
     * Holds rules whose pattern is not a node test, or is a node test of a kind not listed in
     * addRule.
     */
    protected Rule genericRuleChain;

    public ModePE(StructuredQName modeName) {
        super(modeName);
    }

    /** The chain of rules for the name of an element or attribute node, or null. */
    public abstract Rule getNamedNodeChain(NodeInfo node, XPathContext context);

    /** The chain of rules for nodes of the node's kind, whatever their name. */
    public abstract Rule getUnnamedNodeChain(NodeInfo node);

    @Override
    protected void addRule(Rule rule) {
        Pattern p = rule.getPattern();
        // A pattern whose item type is not a node test gets kind 0, which falls to the default
        // case and so to the generic chain.
        int kind = p.getItemType() instanceof NodeTest ? ((NodeTest) p.getItemType()).getPrimitiveType() : 0;
        int fp = p.getFingerprint();
        switch (kind) {
            case Type.ELEMENT:
                // A fingerprint of -1 means the pattern does not name a single element, so the
                // rule goes to the chain that every element tries.
                if (fp == -1) {
                    unnamedElementRuleChain = addToChain(unnamedElementRuleChain, rule);
                } else {
                    // For a new name, get returns null and addToChain starts a chain; the result
                    // is stored back because the head of the chain may change.
                    namedElementRuleChains.put(fp, addToChain(namedElementRuleChains.get(fp), rule));
                }
                break;
            case Type.ATTRIBUTE:
                if (fp == -1) {
                    unnamedAttributeRuleChain = addToChain(unnamedAttributeRuleChain, rule);
                } else {
                    namedAttributeRuleChains.put(fp, addToChain(namedAttributeRuleChains.get(fp), rule));
                }
                break;
            case Type.DOCUMENT:
                documentRuleChain = addToChain(documentRuleChain, rule);
                break;
            case Type.TEXT:
                textRuleChain = addToChain(textRuleChain, rule);
                break;
            case Type.COMMENT:
                commentRuleChain = addToChain(commentRuleChain, rule);
                break;
            case Type.PROCESSING_INSTRUCTION:
                processingInstructionRuleChain = addToChain(processingInstructionRuleChain, rule);
                break;
            case Type.NAMESPACE:
                namespaceRuleChain = addToChain(namespaceRuleChain, rule);
                break;
            default:
                genericRuleChain = addToChain(genericRuleChain, rule);
        }
    }

    /** The chain of rules for elements (or attributes) of the given name, found through the name pool. */
    public Rule getNamedRuleChain(XPathContext context, int kind, String uri, String local) {
        // The name is allocated with an empty prefix and masked to drop any prefix bits, leaving
        // the fingerprint that addRule used as the key; the name is entered in the pool if it was
        // not there.
        int fp = context.getConfiguration().getNamePool().allocate("", uri, local) & NamePool.FP_MASK;
        // Any kind other than ELEMENT searches the attribute chains.
        return (kind == Type.ELEMENT ? namedElementRuleChains : namedAttributeRuleChains).get(fp);
    }

    @Override
    public Rule getRule(Item item, XPathContext context) throws XPathException {
        return searchChains(item, context, null);
    }

    @Override
    public Rule getRule(Item item, XPathContext context, RuleFilter filter) throws XPathException {
        return searchChains(item, context, filter);
    }

    private Rule searchChains(Item item, XPathContext context, RuleFilter filter) throws XPathException {
        XPathContextMajor major = makeNewContextIfNeeded(context);
        RuleSearchState ruleSearchState = makeRuleSearchState();
        Rule bestRule = null;
        // Only nodes have names and kinds, so atomic values and other items try just the generic
        // chain.
        if (item instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) item;
            // The search starts from null; the named chain's result becomes the rival for the kind
            // chain, and that result becomes the rival for the generic chain.
            bestRule = searchRuleChain(node, major, null, getNamedNodeChain(node, major), ruleSearchState, filter);
            bestRule = searchRuleChain(node, major, bestRule, getUnnamedNodeChain(node), ruleSearchState, filter);
        }
        return searchRuleChain(item, major, bestRule, genericRuleChain, ruleSearchState, filter);
    }

    @Override
    public void processRules(RuleAction action) throws XPathException {
        for (Rule chain : new Rule[]{documentRuleChain, unnamedElementRuleChain, unnamedAttributeRuleChain, textRuleChain,
                commentRuleChain, processingInstructionRuleChain, namespaceRuleChain, genericRuleChain}) {
            processRuleChain(chain, action);
        }
        // Named chains are visited after the unnamed ones, in the key order of each IntHashMap.
        for (IntHashMap<Rule> chains : new IntHashMap[]{namedElementRuleChains, namedAttributeRuleChains}) {
            for (IntIterator keys = chains.keyIterator(); keys.hasNext(); ) {
                processRuleChain(chains.get(keys.next()), action);
            }
        }
    }
}
