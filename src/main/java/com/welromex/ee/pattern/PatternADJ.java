/*
 * Wraps a Saxon Pattern so the pattern optimizer can query it. The optimize, axis and
 * boolean-evaluation methods return the wrapped pattern unchanged. getPreconditions asks every
 * precondition definition held by a PatternOptimizationEE to unify with this wrapper and keeps the
 * expressions that match. Static helpers find the wrapper for a bare Pattern through Adjunct and
 * forward to it.
 */
package com.welromex.ee.pattern;

import com.welromex.ee.optim.RewriteContext;
import com.welromex.ee.pattern.preconditions.PreconditionDefn;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;

public class PatternADJ extends Adjunct {

	// Wrapper for EE support of XSLT pattern

	public Pattern pattern;

	public PatternADJ(Pattern p){
		pattern = p;
	}

	public RetainedStaticContext getRetainedStaticContext() {
		return pattern.getRetainedStaticContext();
	}

	public Pattern optimizeForName(int nameCode){
		return pattern;
	}

	public Pattern optimizeForType(int typeCode){
		return pattern;
	}

	public Pattern optimizePattern(){
		return pattern;
	}

	public Pattern applyAxis(byte axis){
		return pattern;
	}

	public Pattern evaluateAgainstBoolean(Expression precondition, PatternOptimizationEE patternOptimization){
		return pattern;
	}

	// collect the expressions of all precondition definitions that unify with this pattern
	public Set<Expression> getPreconditions(PatternOptimizationEE patternOptimization){
		// A set, so two definitions that unify to equal expressions yield a single entry.
		Set<Expression> pre = new HashSet<Expression>();
		List<PreconditionDefn> ps = patternOptimization.preconditionDefnList;
		for (PreconditionDefn p : ps){
			// A null result means this definition does not apply to the wrapped pattern, and it is
			// skipped.
			Expression u = p.unify(this);
			if (u != null) pre.add(u);
		}
		return pre;
	}

	public Pattern copyLocationInfo(Pattern p) {
		// Copies the location from the wrapped pattern onto p, so a replacement pattern reports
		// the same source position.
		ExpressionTool.copyLocationInfo(pattern, p);
		return p;
	}

	// Global routines for accessing PatternADJs

	public static Pattern optimizePattern(Pattern p){
		PatternADJ pa = Adjunct.getPatternAdjunct(p);
		return pa.optimizePattern();
	}

	public static Set<Expression> getPatternPreconditions(PatternOptimizationEE patternOptimization, Pattern p){
		PatternADJ pa = Adjunct.getPatternAdjunct(p);
		return pa.getPreconditions(patternOptimization);
	}

	// rewrite Adjunct interface

	public Pattern unify(PatternADJ source, RewriteContext rc){ return null; }

	public Set<RewriteContext> unifyingBindings(PatternADJ source, RewriteContext rc){ return null; }

	/**
	 * Exports the wrapped pattern itself, not the wrapper.
	 */
	public void export(ExpressionPresenter out) {
		pattern.export(out);
	}
	}
