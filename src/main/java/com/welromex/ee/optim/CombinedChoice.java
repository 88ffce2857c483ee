package com.welromex.ee.optim;

import com.welromex.ee.expr.WhichOf;
import com.welromex.ee.expr.WhichOfADJ;
import com.welromex.ee.pattern.Adjunct;
import com.welromex.ee.pattern.PatternOptimizationEE;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.ModeExperimentalChoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ComponentBinding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.Navigator;

/*
 * CombinedChoice combines components supporting a single routing choice
 * It is created by a mode; it is used by router functions to select a rule and
 * to create the necessary context.
 * It includes:
 *    /rules/   a list of template rules to process
 *    /choice/  whichof
 *    /variable bindings/
 *    /allowable precondition expressions/
 */
public class CombinedChoice {

	ModeExperimentalChoice mode;
	WhichOf which;
	List<Rule> rules;
	// used to discover which rule was actually selected
	int[] ruleHash;
	HashMap<SymbolicName, ComponentBinding> bindings; // dynamic bindings
	HashMap<SymbolicName, Integer> global_slots; // variable slots for global - includes all bindings used
	HashMap<StructuredQName, Integer> local_slots; // slots for local variables
	List<ComponentBinding> componentBindings;
	
	int type;     // test is on node subject
	/**
	 * -1 means no name test; otherwise it is the fingerprint of the required node name.
	 */
	int fingerprint = -1; // test is on node subject only if not -1
	// following for tracing only
	String nodeName = "";
	String typeName = "";
	NodeTest nodeTest = null;

	List<GlobalVariableReference> gv;
	List<LocalVariableReference> lv;
	Component<SimpleMode> contextComponent;
	private Set<Expression> preconditions;
	/**
	 * Get the node part of the mode.
	 * @return the integer code
	 */
	public int getType(){return type;}
	/*
	 * Number of rules it supports. Used when allocation and selecting rules
	 */
	public int size(){
		// Returns 0 when no rule list was built.
		return rules != null ? rules.size() : 0;
	}
	/*
	 * Constructor for mode, rules, no unnamed
	 */
	public CombinedChoice(ModeExperimentalChoice mode, Rule chain, int type){
		this.mode = mode;
		this.type = type;
		this.typeName = ModeEE.typeName(type);
		this.nodeTest = NodeKindTest.makeNodeKindTest(type);
		fingerprint = -1;
		this.rules = ModeEE.listRules(chain);
		build();
	}
	/*
	 * Constructor for mode, rules set including unnamed
	 */
	public CombinedChoice(ModeExperimentalChoice mode, Rule chain, Rule unnamed, int type){
		this(mode, chain, unnamed, type, -1);
	}
	/*
	 * Constructor for mode, rules set including unnamed, name test
	 */
	public CombinedChoice(ModeExperimentalChoice mode, Rule chain, Rule unnamed, int type, int fingerprint){
		this.mode = mode;
		this.type = type;
		this.fingerprint = fingerprint;
		this.typeName = ModeEE.typeName(type);
		this.nodeTest = NodeKindTest.makeNodeKindTest(type);
		if (fingerprint != -1 && chain != null)
			nodeName = mode.configuration.getNamePool().getDisplayName(fingerprint); // for diagnosis only
		rules = ModeEE.orderRules(chain, unnamed);
		build();
	}

	/*
	 * Constructor for major components, 
	 */
	public CombinedChoice(ModeExperimentalChoice mode, Rule chain, Rule unnamed, Rule generic, int type, int fingerprint){
		this.mode = mode;
		this.type = type;
		this.fingerprint = fingerprint;
		this.typeName = ModeEE.typeName(type);
		this.nodeTest = NodeKindTest.makeNodeKindTest(type);
		if (fingerprint != -1 && chain != null)
			nodeName = mode.configuration.getNamePool().getDisplayName(fingerprint); // for diagnosis only
		List<Rule> chainA = ModeEE.listRules(chain);  // merge the lists
		List<Rule> unnamedA = ModeEE.listRules(unnamed);  // merge the lists
		List<Rule> genericA = ModeEE.listRules(generic);  // merge the lists
		// Unnamed and generic rules are ordered together first, then merged with the named chain
		// into one list. A position in this list is a choice number in which.
		rules = ModeEE.orderRules(chainA, ModeEE.orderRules(unnamedA, genericA));
		build();
	}
	/**
	 * Order matters: ruleHash and which need rules. findBindings collects variables from which, so
	 * which must exist first, and slots are allocated only after the variables are known.
	 */
	private void build(){
		ruleHash = new int[rules.size()];
		for(int i=0; i<rules.size(); i++)
			ruleHash[i] = rules.get(i).hashCode();
		which = mode.makeWhich(rules, type, fingerprint);
		findBindings();
		
	}
	/*
	 * Find the global and local variables used by the subsets of expressions, allocate slots
	 */
	private void findBindings(){
		componentBindings = new ArrayList<ComponentBinding>();
		bindings = new HashMap<SymbolicName, ComponentBinding>();
		// need also to handle bindings used by the which expression
		for (Rule r: rules){
			// likely that its components are in this principal component but need to check that
			for (ComponentBinding b: mode.getDeclaringComponent().getComponentBindings()){
				if (!bindings.containsKey(b.getSymbolicName())) 
					bindings.put(b.getSymbolicName(), b);
			}	
		}
		for (SymbolicName s: bindings.keySet()) componentBindings.add(bindings.get(s));
		// A component with no body, carrying only the collected bindings, made current while
		// conditions are evaluated.
		contextComponent = new Component<SimpleMode>(
				null, null, null, null);
		contextComponent.setComponentBindings(componentBindings);
		lv = new ArrayList<LocalVariableReference>();
		gv = new ArrayList<GlobalVariableReference>();
		mode.getVariables(gv, lv, which);
		allocateSlots();
		
	}
	private void allocateSlots(){
		local_slots = new HashMap<StructuredQName, Integer>();
		global_slots = new HashMap<SymbolicName, Integer>();
		int slot = 0;
		// Global slots are numbered from 0 in bindings key order. Local slots are numbered
		// separately, again from 0, in the order of lv.
		for (SymbolicName s: bindings.keySet()) 
		    global_slots.put(s, new Integer(slot++));
		slot = 0;
		for (LocalVariableReference l: lv)
			local_slots.put(l.getBinding().getVariableQName(), new Integer(slot++));
		// pass this to the which instances also
		mode.allocateVariableSlots(global_slots, local_slots, which);
	}
	/*
	 * locate a rule
	 */
	private int findRule(Rule rule){
		// Matches by hashCode only and returns the first index with an equal hash, or -1.
		int hash = rule.hashCode();
		int result = 0;
		for(result = 0; result<ruleHash.length; result++)
			if (ruleHash[result] == hash)
					return result;
		return -1;
	}
	/*
	 * Find the rules (in index terms, start to end) which match precedence and priority.
	 * Return a pair - first and last. If first is -1, there is no matching rule.
	 */
	private int[] findRule(int min, int max){
		int[] result = new int[2];
		int first = -1, last = -1, no = 0;
		for (Rule r: rules){
			int p = r.getPrecedence();
			if (p >= min && p <= max){
				if (first == -1)
					first = no;
				last = no;
			}
			if (p < min)
				break;
			no++;
		}
		result[0] = first;
		result[1] = last;
		return result;
	}
	/**
	 * A new major context with a stack frame sized for the local slots. For nodes, position is the
	 * sibling position among siblings matching nodeTest, computed with a limit of 1000; other
	 * items keep the caller's position.
	 */
	public XPathContextMajor makeEvalContext(Item item, XPathContext context) throws XPathException {
		XPathContextMajor evalContext = context.newContext();
		evalContext.setCurrentComponent(contextComponent);
		evalContext.setOrigin(context.getController());
		evalContext.openStackFrame(local_slots.size());
		int position = context.getCurrentIterator().position();
		if (item instanceof NodeInfo)
			position = Navigator.getSiblingPosition((NodeInfo) item, nodeTest, 1000);
		ManualIterator iter = new ManualIterator(item, position);
		evalContext.setCurrentIterator(iter);
		return evalContext;
	}
	/*
	 * Primary match case
	 */
	public Rule getChoice(Item item, XPathContext context) throws XPathException {
		/* walk up to the nearest XPathContextMajor */
		while (!(context instanceof XPathContextMajor))
			context = context.getCaller();

		Rule r = null;
		// Without a which expression or any rules the result is null.
		if (which != null && rules != null && rules.size() > 0) {
			Component saved = context.getCurrentComponent();
			XPathContextMajor evalContext= makeEvalContext(item,context);
			int w = which.which(evalContext);
			if (w >= 0) {
				System.err.println(describe() + ",which:" + w);
				r = rules.get(w);
			}
			// Searches again after the chosen index. A later match with equal rank is reported as
			// an ambiguity.
			int nextW = which.which(w+1, evalContext);
			if (nextW >= 0)
				if (r.compareRank(rules.get(nextW)) == 0)
					mode.reportAmbiguity(item, r, rules.get(nextW), context);
			((XPathContextMajor) context).setCurrentComponent(saved);
		} 
		
		return r;
	}
	/*
	 * Next match case
	 */
	public Rule getChoice(Item item, Rule currentRule, XPathContext context) throws XPathException {
		/* walk up to the nearest XPathContextMajor */
		while (!(context instanceof XPathContextMajor))
			context = context.getCaller();

		Rule r = null;
		// The current rule is located by hash, and the search resumes just after it, so only later
		// rules can be chosen. An unknown rule is an error.
		int rank = findRule(currentRule);
		if (rank < 0)
			throw new XPathException("Current rule not found for next-match");
		if (which != null && rules != null) {
			Component saved = context.getCurrentComponent();
			XPathContextMajor evalContext= makeEvalContext(item,context);
			int w = which.which(rank+1, evalContext);
			if (w >= 0) {
				r = rules.get(w);
			}

			((XPathContextMajor) context).setCurrentComponent(saved);
		} 

		return r;
	}
	
	/*
	 * Precedence case
	 */
	public Rule getChoice(Item item, int min, int max, XPathContext context) throws XPathException {
		/* walk up to the nearest XPathContextMajor */
		while (!(context instanceof XPathContextMajor))
			context = context.getCaller();

		Rule r = null;
		int[] rank = findRule(min, max);
		// Returns null when no rule's precedence lies in [min, max]. Otherwise the search is
		// bounded, inclusively, by the first and last rule in that range.
		if (rank[0] < 0) return null;
		if (which != null && rules != null) {
			Component saved = context.getCurrentComponent();
			XPathContextMajor evalContext= makeEvalContext(item,context);
			int w = which.which(rank[0], rank[1], evalContext);
			if (w >= 0) {
				System.err.println(describe() + ",which precedence:" + w);
				r = rules.get(w);
			}

			((XPathContextMajor) context).setCurrentComponent(saved);
		} 
		return r;
	}
	
	/*
	 * Do analysis to find preconditions
	 */
	 public void findPreconditions(PatternOptimizationEE patternOptimization){
		 if (which != null){
			 // Requires the adjunct of which to be a WhichOfADJ.
			 WhichOfADJ wa = (WhichOfADJ)Adjunct.getExpressionAdjunct(which);
			 wa.getPreconditions(patternOptimization);
		 } 
	 }
	 private String describe(){
		 return "mode:"+mode.getModeName()+"- "+typeName+":"+nodeName;
	 }
	 public void explain(ExpressionPresenter out){
		 out.startElement(getClass().getSimpleName());
		 // XPath properties
		 if (which != null) which.export(out, rules);
		 // XSLT properties
		 out.startElement("actions");
		 int i = 0;
		 for (Rule r: rules){
			 RuleTarget target = r.getAction();
			 TemplateRule template = null;
			 if (target instanceof TemplateRule){
				 template = (TemplateRule)target;
			 }
			 out.startElement("templateRule");
			 // Choice numbers follow list order and match the indices used by which.
			 out.emitAttribute("choice", ""+i++);
			 out.emitAttribute("match", r.getPattern().toString());
             out.emitAttribute("prec", r.getPrecedence() + "");
             out.emitAttribute("pri", r.getPriority() + "");
             out.emitAttribute("seq", r.getSequence() + "");
             out.emitAttribute("alwaysMatches", r.isAlwaysMatches()+"");
             if (template != null && mode.isDeclaredStreamable())
                 out.emitAttribute("W3C_streamable", Boolean.toString(template.isActuallyStreamable(false, null)));
             if (template != null) {
                 template.explainProperties(out);
                 if (template.getBody() != null) template.getBody().export(out);
             }
			 out.endElement();
		 }
		 out.endElement();
		 // bindings
		 out.startElement("variableBindings");
		 for (SymbolicName s: bindings.keySet()){
			 out.startElement("binding");
			 out.emitAttribute("name", s.toString());
			 out.emitAttribute("scope", "global");
			 out.emitAttribute("from",bindings.get(s).getTarget().getCode().toString());
			 out.emitAttribute("slot",global_slots.get(s).toString());
			 out.endElement();
		 }
		 for (StructuredQName s: local_slots.keySet()){
			 out.startElement("binding");
			 out.emitAttribute("name", s.getClarkName());
			 out.emitAttribute("scope", "local");
			 out.emitAttribute("slot",local_slots.get(s).toString());
			 out.endElement();
		 }
		 out.endElement();
		 // end
		 out.endElement();
	 }

}
