/*
 * Extends template rule selection for a mode with optional indexes that narrow which rules are
 * tested against a node. optimizeRules builds them after the superclass call: comparison-predicate
 * indexes only in the unnamed mode, and an index keyed by expression and value when the pattern
 * options ask for it. getRule then tries, in order, the named index and chain, the unnamed element
 * indexes, and the unnamed and generic chains. The best rule found so far is carried through each
 * step. Non-node items, and all items when neither elementRuleIndex nor comparisonPredicateIndex
 * exists, fall back to the superclass.
 */
package com.welromex.ee.trans;

import com.welromex.ee.pattern.Adjunct;
import com.welromex.ee.pattern.PatternOptimizationEE;
import com.welromex.ee.pattern.preconditions.ComparisonPredicateIndex;
import com.welromex.ee.pattern.preconditions.IndexDefn;
import com.welromex.ee.pattern.preconditions.IndexMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.om.FingerprintedNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.RuleSearchState;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

public class ModeExperimental extends ModeEE {
    /**
     * Built only for the unnamed mode; when set, makeRuleSearchState returns a search state from
     * this index, which getRule casts to IndexMatcher.
     */
    public ComparisonPredicateIndex	comparisonPredicateIndex;
    /**
     * Keyed by element name fingerprint and holding only non-empty indexes, so a missing key sends
     * the search to the named rule chain instead.
     */
    public IntHashMap<ComparisonPredicateIndex> namedComparisonPredicateIndex;
    
    /**
     * Maps an index expression to a map from key value to the rules indexed under that pair; every
     * list also carries the unindexed and generic rules.
     */
    public HashMap<Expression,HashMap<Expression,List<Rule>>>	elementRuleIndex;

	public ModeExperimental(StructuredQName modeName, CompilerInfo compilerInfo) {
		super(modeName, compilerInfo);
	}
	
	/**
	 * The index-specific state is what lets getRule treat the search state as an IndexMatcher;
	 * without the index the superclass state is used.
	 */
	@Override
	protected RuleSearchState makeRuleSearchState() {
		if (comparisonPredicateIndex != null) {
			return comparisonPredicateIndex.makeRuleSearchState(this);
		} else {
			return super.makeRuleSearchState();
		}
	}

	@Override
	public void optimizeRules() {
		// Runs first so the indexes below are built from the chains as the superclass leaves them.
		super.optimizeRules();
		
		// The DITA option builds only the unnamed comparison-predicate index, not the per-name
		// ones.
		if (this.modeName.equals(UNNAMED_MODE_NAME)) {
			if (patternOptimization.isIndexComparisonPredicates() || patternOptimization.isDITA()) {
				comparisonPredicateIndex = indexRulesComparisonPredicate(unnamedElementRuleChain,genericRuleChain,patternOptimization);
			}
			if (patternOptimization.isIndexComparisonPredicates()) {
				namedComparisonPredicateIndex = indexRulesComparisonPredicate(namedElementRuleChains, genericRuleChain);
			}
		}
		
		if (patternOptimization.isUseIndexRules() || patternOptimization.isDITA2()) {
			elementRuleIndex = indexRules(unnamedElementRuleChain, genericRuleChain);
		}
	}
	
	/**
	 * Builds one index per fingerprint key of the named chains, passing no options so the DITA
	 * flag and minimum rule count keep the index defaults; keys whose index ends up empty are left
	 * out, so lookups for them return null.
	 */
	public IntHashMap<ComparisonPredicateIndex> indexRulesComparisonPredicate(IntHashMap<Rule> chains, Rule genericChain) {
		IntHashMap<ComparisonPredicateIndex> result = new IntHashMap<>();
		IntIterator keys = chains.keyIterator();
		while (keys.hasNext()) {
			int i = keys.next();
			ComparisonPredicateIndex cpi = this.indexRulesComparisonPredicate(chains.get(i), genericChain,null);
			if (cpi.size() > 0) {
				result.put(i, cpi);
			}
		}
		return result;
	}
	
	/**
	 * Every rule of the chain is added before optimize runs; the options, when given, are applied
	 * before any rule is added.
	 */
	public ComparisonPredicateIndex indexRulesComparisonPredicate(Rule chain, Rule genericChain,PatternOptimizationEE pattOpt) {
		List<Rule> all = listRules(chain);
		
		ComparisonPredicateIndex result = new ComparisonPredicateIndex();
		if (pattOpt != null) {
			result.setDita(pattOpt.isDITA());
			result.setMinRules(pattOpt.indexMinUses);
		}
					
		for (Rule r : all) {
			result.add(r);
		}
		result.optimize();
		return result;
	}
	
	/**
	 * A rule lands in one bucket per indexation its pattern reports, so it can sit under several
	 * expressions or values: two indexations on one expression with values v1 and v2 put it in
	 * both of that expression's buckets.
	 */
	public HashMap<Expression,HashMap<Expression,List<Rule>>> indexRules(Rule chain, Rule genericChain) {
		List<Rule> all = listRules(chain);
		List<Rule> generic = listRules(genericChain);
		List<Rule> unindexed = new ArrayList<>();
		
		HashMap<Expression,HashMap<Expression,List<Rule>>> result = new HashMap<>();
		List<IndexDefn> applicable = new ArrayList<>();
		// Only index definitions that accept this mode are offered to the patterns.
		for (IndexDefn id : patternOptimization.indexDefnList) {
			if (id.checkMode(this)) {
				applicable.add(id);
			}
		}
		
		for (Rule r : all) {
			Adjunct adjunct = Adjunct.getPatternAdjunct(r.getPattern());
			Set<IndexDefn.Indexation> ind = adjunct.index(applicable);
		    if (ind != null && ind.size() > 0) {
		        for (IndexDefn.Indexation i : ind) {
		            Expression expr = i.expr;
		            Expression value = i.value;
		            HashMap<Expression,List<Rule>> byValue = result.get(expr);
		            if (byValue == null) {
		            	byValue = new HashMap<>();
		            	result.put(expr, byValue);
		            }
		            List<Rule> rules = byValue.get(value);
		            if (rules == null) {
		            	rules = new ArrayList<>();
		            	byValue.put(value, rules);
		            }
		            rules.add(r);
		        }
		    } else {
		    	// A rule with no indexation can match whatever key the node yields, so it has to
		    	// appear in every bucket.
		    	unindexed.add(r);
		    }
		}
		
		// Generic rules are merged into the unindexed list before that list is spread into each
		// bucket.
		if (generic != null) {
			unindexed = orderRules(unindexed, generic);
		}
		
		for (Expression e : result.keySet()) {
			HashMap<Expression,List<Rule>> byValue = result.get(e);
			for (Expression e1 : byValue.keySet()) {
				List<Rule> indexed = byValue.get(e1);
			    // getRuleFromIndex stops at the first lower-ranked rule in a bucket, so each
			    // merged list must stay ordered from highest rank down; deduplicateRules drops
			    // repeats the merge brings in.
			    byValue.put(e1,deduplicateRules(orderRules(indexed, unindexed)));
			}
		}
		return result;
	}
	
    @Override
    public Rule getRule(Item item, XPathContext context)
    throws XPathException {
    	return getRule(item,context,null);
    }
    
    @Override
    public Rule getRule(final Item item, XPathContext context, Mode.RuleFilter filter)
    throws XPathException {
    	// getRuleFromIndex casts the context to XPathContextMajor for ruleMatches, which is why
    	// the caller chain is walked up first.
    	while (!(context instanceof XPathContextMajor)) {
    		context = context.getCaller();
    	}
        Rule bestRule = null;
        
        if (this.elementRuleIndex != null || this.comparisonPredicateIndex != null) {
		    context = makeNewContextIfNeeded(context);
		    
		    // The IndexMatcher casts below depend on this state coming from the unnamed
		    // comparison-predicate index.
		    RuleSearchState ruleSearchState = makeRuleSearchState();
		    
		    Rule unnamedNodeChain = null;
		    if (item instanceof NodeInfo) {
		        NodeInfo node = (NodeInfo)item;
		        unnamedNodeChain = getUnnamedNodeChain(node);
		        Rule namedNodeChain = getNamedNodeChain(node,context);
		        
		        ComparisonPredicateIndex namedCPI = getNamedComparisonPredicateIndex(node,context);
		        bestRule = null;
		        
		        // A named index holds every rule of that name's chain, so the chain itself is
		        // searched only when the index yields no rule.
		        if (namedCPI != null) {
		        	bestRule = getRuleFromComparisonPredicateIndex(node,context,bestRule,namedCPI, (IndexMatcher)ruleSearchState,filter);
		        }
		        
		        if (bestRule == null && namedNodeChain != null) {
		        	bestRule = searchRuleChain(node, context, bestRule, namedNodeChain, ruleSearchState,filter);
		        }

		        // Both unnamed indexes are built from the unnamed element chain, so they are
		        // consulted for element nodes only.
		        if (node.getNodeKind() == Type.ELEMENT) {
		        	if (this.elementRuleIndex != null) {
		        		bestRule = getRuleFromIndex(node, context, bestRule, elementRuleIndex, ruleSearchState, filter);
		        	}
		        	if (this.comparisonPredicateIndex != null) {
		        		bestRule = getRuleFromComparisonPredicateIndex(node, context, bestRule, this.comparisonPredicateIndex, (IndexMatcher)ruleSearchState,filter);
		        	}
		        }
		        // A rule found by a named chain or an index must still outrank the unnamed and
		        // generic rules that no index covers.
		        if (unnamedNodeChain != null) {
		        	bestRule = searchRuleChain(node, context, bestRule, unnamedNodeChain, ruleSearchState, filter);
		        }
		        if (this.genericRuleChain != null) {
		        	bestRule = searchRuleChain(node, context, bestRule, genericRuleChain, ruleSearchState, filter);
		        }
		        // Once an unnamed index exists a node never reaches the superclass, even when
		        // every step found nothing and the result is null.
		        return bestRule;
		    }
		}

        // Reached for non-node items or when neither unnamed index was built.
        return (filter == null) ? super.getRule(item, context) : super.getRule(item,context,filter);
    }
    
    /**
     * prepareEval binds the item and context before the matcher is iterated for candidate rules.
     */
    protected Rule getRuleFromComparisonPredicateIndex(Item item,XPathContext context,Rule bestRule, ComparisonPredicateIndex index, IndexMatcher ruleSearchState, RuleFilter filter) throws XPathException {
    	if (index != comparisonPredicateIndex) {
    		// the search state searches the unnamed index: a named index is searched by a state of its own
    		ruleSearchState = index.makeRuleSearchState(this);
    	}
    	ruleSearchState.prepareEval(item, context);
    	return selectRule(item,context,bestRule,ruleSearchState,filter);
    }
    
    public ComparisonPredicateIndex getNamedComparisonPredicateIndex(NodeInfo node, XPathContext c) {
        // Only fingerprinted element nodes can find a named index; other fingerprinted node kinds
        // get null.
        if (node instanceof FingerprintedNode) {
        	switch (node.getNodeKind()) {
            case Type.ELEMENT:
                return namedComparisonPredicateIndex == null ? null :
                	namedComparisonPredicateIndex.get(((FingerprintedNode)node).getFingerprint());
            default:
                // no rules apply: fall through
        	}
        } else {
            switch (node.getNodeKind()) {
            case Type.ELEMENT:
            case Type.ATTRIBUTE:
                // Non-fingerprinted elements and attributes go to the overload below, which
                // reports on stderr and returns null.
                return getNamedComparisonPredicateIndex(c,node.getNodeKind() ,node.getURI(), node.getLocalPart());
            default:
        	}
        } 
        return null;
    }
   
    public ComparisonPredicateIndex getNamedComparisonPredicateIndex(XPathContext c, final int kind, final String uri, final String local) {
    	System.err.println("Use of non-fingerprinted simple index");
		return null;
    }
    
    /**
     * Scans candidates in the iterator's order: a lower-ranked rule is skipped, a higher one
     * becomes best and is counted, and the first equal-ranked one ends the scan after reporting
     * ambiguity.
     */
    private Rule selectRule(Item item, XPathContext context, Rule bestRule, SequenceIterator iterator, RuleSearchState ruleSearchState, Mode.RuleFilter filter) throws XPathException {
        Item i;
		while ((i = iterator.next()) != null) {
            @SuppressWarnings("unchecked")
			Rule r = ((ObjectValue<Rule>)i).getObject();
            if (r != null && (filter == null || filter.testRule(r))) {
                int rankDelta = (bestRule == null ? +1 : r.compareRank(bestRule));
                if (rankDelta < 0) {
                    continue;
                } else if (rankDelta==0) {
                    reportAmbiguity(item, bestRule, r, context);
                    // The larger sequence number wins a tie, and equal sequences keep r: best at 3
                    // and a tie at 5 leaves the rule at 5.
                    bestRule = bestRule.getSequence() > r.getSequence() ? bestRule : r;
                    break;
                } else {
                    bestRule = r;
                    ruleSearchState.count();
                }
            }
        }
        return bestRule;
    }
    
    /**
     * Same selection as the overload above, but the IndexMatcher is both the source of candidates
     * and the counter.
     */
    private Rule selectRule(Item item, XPathContext context, Rule bestRule, IndexMatcher iterator, RuleFilter filter) throws XPathException {
        Item i;
		while ((i = iterator.next()) != null) {
            @SuppressWarnings("unchecked")
			Rule r = ((ObjectValue<Rule>)i).getObject();
            if (r != null && (filter == null || filter.testRule(r))) {
                int rankDelta = (bestRule == null ? +1 : r.compareRank(bestRule));
                if (rankDelta < 0) {
                    continue;
                } else if (rankDelta==0) {
                    reportAmbiguity(item, bestRule, r, context);
                    bestRule = bestRule.getSequence() > r.getSequence() ? bestRule : r;
                    break;
                } else {
                    bestRule = r;
                    iterator.count();
                }
            }
        }
        return bestRule;
    }
    
    protected Rule getRuleFromIndex(Item item, XPathContext context, Rule bestRule, HashMap<Expression,HashMap<Expression,List<Rule>>> index, RuleSearchState ruleSearchState, RuleFilter filter) throws XPathException {
	    for (Expression e : index.keySet()) {
	    	HashMap<Expression,List<Rule>> ruleLists = index.get(e);
		    // A fresh minor context with the item as its only context item lets the index
		    // expression be evaluated against this node.
		    XPathContext minorContext = context.newMinorContext();
		    ManualIterator manualIter = new ManualIterator(item);
		    minorContext.setCurrentIterator(manualIter);
	    	SequenceIterator iter = e.iterate(minorContext);
	    	Item i = iter.next();
	    	while (i != null) {
	    		// Each value the expression yields is wrapped as a literal to look it up among the
	    		// Expression keys stored by indexRules; a value with no bucket is skipped.
	    		Literal keyLiteral = Literal.makeLiteral(SequenceTool.toGroundedValue(i));
	    	    List<Rule> rules = ruleLists.get(keyLiteral);
	    	    if (rules != null) {
	                for (Rule r : rules) {
	                	if (filter == null || filter.testRule(r)) {
		                    int rankDelta = (bestRule == null ? +1 : r.compareRank(bestRule));
		                    // With the bucket ordered from highest rank down, no later rule in it
		                    // can outrank the best, so the rest of this bucket is skipped.
		                    if (rankDelta < 0) {
		                        break;
		                    } else if (rankDelta==0) {
		                        if (ruleMatches(r,item,(XPathContextMajor)context,ruleSearchState)) {
			                        reportAmbiguity(item, bestRule, r, context);
			                        bestRule = bestRule.getSequence() > r.getSequence() ? bestRule : r;
			                        break;
		                        }
		                    } else if (rankDelta > 0){
		                        // A higher-ranked rule is adopted only after a full pattern match,
		                        // and the scan goes on so a later tie can still be reported.
		                        if (ruleMatches(r,item,(XPathContextMajor)context,ruleSearchState)) {
		                        bestRule = r;
			                    }
		                    }
		                    // Counted for every rule examined that passes the filter, whether or
		                    // not it matched.
		                    ruleSearchState.count();
	                    }
	                }
	    	    }
	    		i = iter.next();
	    	}
	    }
	    return bestRule;
    }
   
    @Override
	public void explainTemplateRules(ExpressionPresenter out) {
    	// Emits each expression with its value buckets, each bucket's rule count and each rule's
    	// pattern and template location, then the comparison-predicate index and the superclass's
    	// own explanation.
    	if (elementRuleIndex != null && elementRuleIndex.size() > 0) {
			out.startElement("elementRuleIndexes");
	    	for (Expression e : elementRuleIndex.keySet()) {
				out.startElement("elementRuleIndex");
				out.emitAttribute("expr", e.toString());
	    		HashMap<Expression,List<Rule>> lists = elementRuleIndex.get(e);
	    		for (Expression value : lists.keySet()) {
					out.startElement("value");
					out.emitAttribute("value", value.toString());
					out.emitAttribute("n.rules", lists.get(value).size() + "");
					for (Rule rule : lists.get(value)) {
						out.startElement("rule");
						out.emitAttribute("match", rule.getPattern().toString());
						TemplateRule t = (TemplateRule)rule.getAction();
						out.emitAttribute("loc", t.getSystemId()+"#"+t.getLineNumber());
						out.endElement();
					}
					out.endElement();
	    		}
				out.endElement();
	    	}
	    	out.endElement();
	    }
    	if (comparisonPredicateIndex != null) {
    		this.comparisonPredicateIndex.explain(out);
    	}
    	super.explainTemplateRules(out);
    }
}
