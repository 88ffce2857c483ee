/*
 * Evaluates an ordered list of boolean conditions and reports the index of the first one that
 * holds, so callers can choose among alternatives by position. The constructor pairs each
 * condition with a ChoiceExpression that carries its index. Calling findPreconditions on a choice
 * later fills in preconditions from that expression's Adjunct, and getPreconditionGroups and
 * export use them to cluster choices that share the same combined precondition. Every which
 * overload ends in the three-argument form, and evaluateItem wraps its result as an integer item.
 */
package com.welromex.ee.expr;

import com.welromex.ee.pattern.Adjunct;
import com.welromex.ee.pattern.PatternOptimizationEE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.AndExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Int64Value;

public class WhichOf extends Expression {
    /**
     * The position of each condition is its choice number: index i is both ChoiceExpression.number
     * and the value which returns when that condition is the first to hold.
     */
    private Expression[] conditions;
    /**
     * Links a condition to its position; its preconditions set stays empty and its combined
     * precondition stays null until findPreconditions runs.
     */
    public class ChoiceExpression {
        int number;
        Expression expr;
        Set<Expression> preconditions;
        private Expression precondition = null ;
        ChoiceExpression(Expression e,int choice){
            this.expr = e;
            this.number = choice;
            this.preconditions = new HashSet<Expression>();            
        }
        /**
         * Folds the preconditions into a left-nested AndExpression in the set's iteration order,
         * so {p,q,r} gives And(And(p,q),r) and a single element is used as is; a null or empty set
         * leaves precondition null.
         */
        public void findPreconditions(PatternOptimizationEE patternOptimization) {
            this.preconditions = Adjunct.getExpressionAdjunct(expr).getPreconditions(patternOptimization);
            if (preconditions != null && preconditions.size() > 0){
                boolean first = true;
                for (Expression p: preconditions){
                    if (first)
                        precondition = p;
                    else
                        precondition = new AndExpression(precondition, p);
                    first = false;
                }
            }
        }
        
        public Expression getCombinedPrecondition() {
            return precondition;
        }
    }
    public List<ChoiceExpression> choices;
	public WhichOf(Expression[] conditions) {
        super();
		this.conditions = conditions;
		this.choices = new ArrayList<ChoiceExpression>(conditions.length);
        for (int i = 0; i < conditions.length; i++) {
            // Registers each condition as a child of this expression before wrapping it as choice
            // i.
            adoptChildExpression(conditions[i]);
            choices.add(new ChoiceExpression(conditions[i], i));
        }
	}

    public ItemType getItemType() {
        return null;
    }

    public Expression[] getConditions(){
    	return conditions;
    }
	public void export(ExpressionPresenter out){};
	
	/**
	 * The rules list must be indexed like conditions, because rules.get(c.number) reads the rule
	 * for each choice; the grouped view is written first, then every choice again with references
	 * to numbered preconditions.
	 */
	public void export(ExpressionPresenter out, List<Rule> rules){
        out.startElement("whichOf",this);
        out.emitAttribute("no", "" + conditions.length);
        HashMap<Expression, List<ChoiceExpression>> groups = getPreconditionGroups();
        // cumbersome process of collating the preconditions
        int pi = 0;
        // Numbers each precondition expression in sequence across all groups; when equal
        // expressions occur in several choices, the later put overwrites the earlier one, so the
        // number points at the last occurrence.
        HashMap<Expression, Integer> preIndices = new HashMap<Expression, Integer>();
        for (List<ChoiceExpression> lc: groups.values()){ 
        	for (ChoiceExpression ce: lc) 
        		for (Expression e: ce.preconditions)
        			preIndices.put(e, new Integer(pi++));
        }
        // output using groups to give precondition
        for (Expression e: groups.keySet()){
        	out.startSubsidiaryElement("group");
        	out.emitAttribute("size",""+groups.get(e).size());
        	// min and max are seeded from the first choice rather than left at zero, so a group
        	// holding choices 3, 5 and 4 reports min 3 and max 5.
        	int min = 0, max = 0;
        	boolean first = true;
        	for (ChoiceExpression c: groups.get(e)){
        		if (first) min=max=c.number;
        		first = false;
        		min = Math.min(c.number, min);
        		max = Math.max(c.number, max);
        	}
        	out.emitAttribute("choice.min",""+min);
        	out.emitAttribute("choice.max",""+max);
        	out.startSubsidiaryElement("preCondition");
        	// The null key is the group of choices without any precondition, so its preCondition
        	// element stays empty.
        	if (e != null)e.export(out);
        	out.endSubsidiaryElement();
        	for (ChoiceExpression c: groups.get(e)){
        		out.startSubsidiaryElement("case");
        		out.emitAttribute("choice", ""+c.number);
        		Rule r = rules.get(c.number);
                out.emitAttribute("prec", r.getPrecedence() + "");
                out.emitAttribute("pri", r.getPriority() + "");
                out.emitAttribute("seq", r.getSequence() + "");
                if (c.expr != null)c.expr.export(out);
                out.endSubsidiaryElement();
        	}
        	out.endSubsidiaryElement();
        }        	
        // output the full set including ungrouped
        for (ChoiceExpression ce: choices){
        	int i = ce.number;
            out.startSubsidiaryElement("case");
            out.emitAttribute("choice", ""+i);
            Set<Expression>pre = ce.preconditions;
            if (pre != null){
            	// Builds a space-separated list of precondition numbers, for example "0 2 " for a
            	// choice with two preconditions.
            	String s = "";
            	for(Expression e: pre){
            		s += preIndices.get(e)+" ";
            	}
                out.emitAttribute("preConditions", s);
            }
            Rule r = rules.get(i);
            out.emitAttribute("prec", r.getPrecedence() + "");
            out.emitAttribute("pri", r.getPriority() + "");
            out.emitAttribute("seq", r.getSequence() + "");
            if (ce.expr != null)ce.expr.export(out);
            out.endSubsidiaryElement();
        }
        out.endElement();
	}
	/**
	 * HashMap accepts a null key, so every choice without a combined precondition lands in one
	 * shared group; each list keeps the choices in their original order.
	 */
	public HashMap<Expression, List<ChoiceExpression>> getPreconditionGroups(){
		HashMap<Expression, List<ChoiceExpression>> groups = new HashMap<Expression, List<ChoiceExpression>>();
        for (ChoiceExpression c:choices){
        	Expression pre = c.getCombinedPrecondition();
        	if (groups.get(pre) == null)
        			groups.put(pre, new ArrayList<ChoiceExpression>());
        	groups.get(pre).add(c);
        }
        return groups;
	}
    protected int computeCardinality() {
        return 24576;
    }

    /**
     * The copy is built through the constructor, so its choices start with empty preconditions and
     * findPreconditions has to run again on the copy.
     */
    public Expression copy() {
        Expression[] copiedConditions = new Expression[conditions.length];

        for (int c = 0; c < conditions.length; c++) {
            copiedConditions[c] = conditions[c].copy();

        }

        WhichOf copy = new WhichOf(copiedConditions);
        ExpressionTool.copyLocationInfo(this, copy);
        return copy;
    }

    public String toString() {
        FastStringBuffer sb = new FastStringBuffer(1024);

        sb.append("whichOf(");

        for (int i = 0; i < conditions.length; i++) {
        	// A null condition leaves an empty slot between commas, as in "whichOf(a,,c)".
        	if (conditions[i] != null)
        		sb.append(conditions[i].toString());
            if (i != conditions.length - 1) {
                sb.append(",");
            }
        }

        sb.append(")");
        return sb.toString();
    }

    public Expression simplify() throws XPathException {
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = conditions[i].simplify();
        }
        return this;
    }

    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<Operand>(conditions.length);

        for (Expression c: conditions) {
            list.add(new Operand(this, c, OperandRole.INSPECT));
        }
        return list;
    }
         
    public Item evaluateItem(XPathContext context) throws XPathException {
		int i = which(context);
		// Returns null when no condition holds, otherwise the winning index as an integer value.
		return i < 0 ? null : new Int64Value(i);
    }

    public int getImplementationMethod() {
        return Expression.EVALUATE_METHOD;
    }

    public int which(XPathContext context) throws XPathException {
        return which(0, context);
    }

    public int which(int start, XPathContext context) throws XPathException {
        // Passing conditions.length as the end makes the inclusive clamp in the three-argument
        // form test every condition from start to the last one.
        return which(start, conditions.length, context);
    }
    public int which(int start, int end, XPathContext context) throws XPathException {
       // end is inclusive and clamped to the array: with five conditions, which(1,3) tests indices
       // 1 to 3 and which(2,10) tests 2 to 4; a start past the end evaluates nothing and returns
       // -1.
       for (int i = start, last = Math.min(conditions.length, end + 1); i < last; i++) {
           boolean b;
           try {
               b = conditions[i].effectiveBooleanValue(context);
           } catch (XPathException e) {
               // Attaches the failing condition's location to the exception before rethrowing it.
               e.maybeSetLocation(conditions[i].getLocation());
               throw e;
           }
           if (b) {
        	  // The first condition that holds wins, and the conditions after it are not
        	  // evaluated.
        	  return i; 
           }
       }
       return -1;
    }


}
