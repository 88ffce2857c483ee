/*
 * Holds the settings for pattern optimization and the precondition, rewrite and index definitions
 * read from configuration. readPatternOptimization feeds each configuration attribute through
 * setConfigurationProperty and then switches optimization on. The other static readers build one
 * definition and append it to its list. Each of those readers then switches on the matching flag.
 * Flags held as Boolean stay null until set, and the set methods only fill a null. As a result, an
 * explicit "false" from the attributes survives a later definition read, while a later attribute
 * can still override a flag a definition switched on. export and write serialize the three
 * definition lists.
 */
package com.welromex.ee.pattern;

import com.welromex.ee.pattern.preconditions.ComparisonPredicateIndex;
import com.welromex.ee.pattern.preconditions.IndexDefn;
import com.welromex.ee.pattern.preconditions.PreconditionDefn;
import com.welromex.ee.pattern.preconditions.RewriteDefn;
import com.welromex.ee.pattern.preconditions.UnifyingDefn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.PatternOptimization;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;

public class PatternOptimizationEE extends PatternOptimization {

	/**
	 * Null means unset, which is distinct from an explicit false; the other Boolean-typed flags
	 * follow the same rule.
	 */
	private Boolean optimize=null;
    private boolean ruleOptimization=false;
	private Boolean preconditions=null;
	private Boolean rewrites=null;
    private boolean ruleWhich=false;
    private Boolean indexRules=null;
    private boolean indexComparisonPredicates=false;
	private boolean useTokens=false;
	private boolean dita=false;
	private boolean dita2=false;

	public String name = null;

	/**
	 * Overridden by the "precondition.minUses" property, just as indexMinUses is by
	 * "index.minUses".
	 */
	public int preconditionMinUses = 2;
	public int indexMinUses = ComparisonPredicateIndex.DEFAULT_MIN_RULES;

	/**
	 * Each list grows in the order its definitions are read, and is serialized in that order.
	 */
	public List<PreconditionDefn> preconditionDefnList = new ArrayList<PreconditionDefn>();
	public List<RewriteDefn> rewriteDefnList = new ArrayList<RewriteDefn>();
	public List<IndexDefn> indexDefnList = new ArrayList<IndexDefn>();

	@Override
	public boolean isOptimize() {
		return optimize != null && optimize.booleanValue();
	}
	
	public void setOptimize() {
		// Only an unset flag becomes true, so optimize="false" given as an attribute keeps
		// optimization off.
		if (optimize == null) {
			optimize=Boolean.TRUE;
		}
	}

    public boolean isUseRuleOptimization() {
		return ruleOptimization;
	}

	public boolean isPreconditions() {
		return preconditions != null && preconditions;
	}

	public void setPreconditions() {
		if (preconditions==null){
			preconditions=Boolean.TRUE;
		}
	}

    public boolean isUseWhichOfExpressions() {
		return ruleWhich;
	}

	public boolean isUseTokenization() {
		return useTokens;
	}

	public boolean isUseRewrites() {
		return rewrites != null && rewrites;
	}

	public void setRewrites() {
		if (rewrites==null){
			rewrites=Boolean.TRUE;
		}
	}

	public boolean isUseIndexRules() {
		return indexRules != null && indexRules;
	}

	public void setIndexRules() {
		if (indexRules==null){
			indexRules=Boolean.TRUE;
		}
	}

	public boolean isIndexComparisonPredicates() {
		return indexComparisonPredicates;
	}

	public boolean isDITA() {
		return dita;
	}

	public boolean isDITA2() {
		return dita2;
	}

	public static void readPatternOptimization(Configuration config, Attributes atts) throws XPathException {

		// The cast requires the default compiler info to carry a PatternOptimizationEE, otherwise
		// a ClassCastException is thrown.
		PatternOptimizationEE p = (PatternOptimizationEE) config.getDefaultXsltCompilerInfo().getPatternOptimization();

		// process attributes

		for (int i=0; i<atts.getLength(); i++){
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);
			// Attributes with an empty value or any namespace URI are ignored rather than
			// rejected.
			if (value.length() != 0 && atts.getURI(i).isEmpty()) {
				try {
					p.setConfigurationProperty(name, value);
				} catch (IllegalArgumentException e) {
					// Rewraps the property error so the message names the attribute and the bad
					// value.
					throw new XPathException("Invalid configuration property patternOptimization/@" + name + ". Supplied value '" + value + "'. " + e.getMessage());
				}
			}
		}
		// Runs after the attributes, so optimization ends up on unless the attributes set optimize
		// to false.
		p.setOptimize();

		// add an index on the tokenized @class values for DITA class matching

		if (p.isDITA2()){

			// dita2 adds a synthetic index definition matching any element whose @class contains a
			// space-delimited string. The index keys on the whitespace-separated tokens of @class.
			// The looked-up value is the string with outer whitespace stripped, so " topic/title "
			// is looked up as "topic/title". Going through readPatternIndex also switches index
			// rules on unless index.rules was set false.
			Map<String,String> ditaPattern = new HashMap<String,String>();
			ditaPattern.put("pattern","*[contains(@class,$s)]");
			ditaPattern.put("when","$s[. instance of xs:string and starts-with(.,' ') and ends-with(.,' ')]");
			ditaPattern.put("index.expr","tokenize(@class)");
			ditaPattern.put("index.value","replace($s,'^\\s+|\\s+$','')");
			ditaPattern.put("mode", "#default");

			readPatternIndex(config,ditaPattern);
		}

	}

	public static void readPatternPrecondition(Configuration config, Attributes atts) throws XPathException {
		PatternOptimizationEE p = (PatternOptimizationEE) config.getDefaultXsltCompilerInfo().getPatternOptimization();
		p.makePreconditionDefn(config,atts);
		// Called after the definition is built, so a definition that throws leaves the flag
		// unchanged.
		p.setPreconditions();
	}

	public static void readPatternRewrite(Configuration config, Attributes atts) throws XPathException {
		PatternOptimizationEE p = (PatternOptimizationEE) config.getDefaultXsltCompilerInfo().getPatternOptimization();
		p.makeRewriteDefn(config,atts);
		p.setRewrites();
	}

	public static void readPatternIndex(Configuration config, Attributes atts) throws XPathException {
		PatternOptimizationEE p = (PatternOptimizationEE) config.getDefaultXsltCompilerInfo().getPatternOptimization();
		p.makeIndexDefn(config,atts);
		p.setIndexRules();
	}

	public static void readPatternIndex(Configuration config, Map<String,String> props) throws XPathException {
		PatternOptimizationEE p = (PatternOptimizationEE) config.getDefaultXsltCompilerInfo().getPatternOptimization();
		p.makeIndexDefn(config,props);
		p.setIndexRules();
	}

	// helper functions

	private void makeRewriteDefn(Configuration config, Attributes atts) throws XPathException {
		RewriteDefn p = new RewriteDefn(config, atts);
		rewriteDefnList.add(p);
	}

	private void makeIndexDefn(Configuration config, Attributes atts) throws XPathException {
		IndexDefn p = new IndexDefn(config, atts);
		indexDefnList.add(p);
	}

	private void makeIndexDefn(Configuration config, Map<String,String> props) throws XPathException {
		IndexDefn p = new IndexDefn(config, props);
		indexDefnList.add(p);
	}

	private void makePreconditionDefn(Configuration config, Attributes atts) throws XPathException {
		PreconditionDefn p = new PreconditionDefn(config, atts);
		preconditionDefnList.add(p);
	}

	public void setConfigurationProperty(String name, String value) throws IllegalArgumentException {

		// ignore blank property string
		if (value.length() > 0){

			// apply the feature specified via the argument
			if ("name".equals(name)) {
				this.name = value;
			} else if ("dita".equals(name)) {
				dita = checkBoolean(value);
			} else if("dita2".equals(name)){			// enable additional DITA optimizations
				dita2 = checkBoolean(value);
			} else if ("preconditions".equals(name)) {
				preconditions=checkBoolean(value);
			} else if ("optimize".equals(name)) {
				// Assigned directly, so this overrides any value set earlier by setOptimize.
				optimize=new Boolean(checkBoolean(value));
			} else if ("rules".equals(name)) {
				ruleOptimization=checkBoolean(value);
			} else if ("index.rules".equals(name)) {
				indexRules=checkBoolean(value);
			} else if ("index.comparison.predicates".equals(name)) {
				indexComparisonPredicates=checkBoolean(value);
			} else if ("which".equals(name)) {
				ruleWhich=checkBoolean(value);
			} else if ("rewrites".equals(name)) {
				rewrites=checkBoolean(value);
			} else if ("token".equals(name)) {
				useTokens=checkBoolean(value);
			} else if ("precondition.minUses".equals(name)) {
				try {
					// For example "3" sets 3, while "x" becomes an IllegalArgumentException
					// carrying the parse error as cause.
					preconditionMinUses = Integer.parseInt(value);
				} catch (NumberFormatException err) {
					throw new IllegalArgumentException("Non-integer for minimum precondition uses", err);
				}
			} else if ("index.minUses".equals(name)) {
				try {
					indexMinUses = Integer.parseInt(value);
				} catch (NumberFormatException err) {
					throw new IllegalArgumentException("Non-integer for minimum index uses", err);
				}
			}
		}
	}

	public boolean checkBoolean(String value) throws IllegalArgumentException {
		// Case-sensitive: only the exact strings "true" and "false" are accepted, so "TRUE"
		// throws.
		if (value.equals("true")) return true;
		if (value.equals("false")) return false;
		throw new IllegalArgumentException("Value '" + value + "' not 'true'|'false' for boolean");
	}

	// export functions

	/**
	 * Export pattern optimization information
	 */

	public void export(ExpressionPresenter out) {
		exportDefnList(out,"preconditionDefns",preconditionDefnList);
		exportDefnList(out,"rewriteDefns",rewriteDefnList);
		exportDefnList(out,"indexDefns",indexDefnList);
	}

	private void exportDefnList(ExpressionPresenter out, String name, List<?> defns) {
		// Nothing, not even the wrapping element, is written for an empty list.
		if (defns != null && defns.size() > 0) {
			out.startElement(name);
			for (Object u : defns){
				// Each entry is cast to UnifyingDefn, so the lists must hold only that type.
				UnifyingDefn rd = (UnifyingDefn) u;
				rd.export(out);
			}
			out.endElement();
		}
	}

	// write functions

	@Override
	public void write(XMLStreamWriter out) {
		// An XMLStreamException is printed and not rethrown, so the caller sees no failure and the
		// output may be left partly written.
		try {
			out.writeStartElement("patternOptEE");
			// The name attribute is omitted when no name property was set.
			if (name != null) out.writeAttribute("name",name);
			// Written as "true" or "false", an unset flag as "false".
			out.writeAttribute("index",""+isUseIndexRules());
			out.writeAttribute("preconditions",""+isPreconditions());
			
			writeDefnList(out,"preconditionDefns",preconditionDefnList);		
			writeDefnList(out,"rewriteDefns",rewriteDefnList);		
			writeDefnList(out,"indexDefns",indexDefnList);		

			out.writeEndElement();

		} catch (XMLStreamException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Wraps the entries in an element named after the list, skipping empty lists; the overload
	 * below writes the entries alone.
	 */
	private void writeDefnList(XMLStreamWriter out, String name, List<?> defns) throws XMLStreamException {

		if (defns != null && defns.size() > 0) {
			out.writeStartElement(name);
			writeDefnList(out,defns);
			out.writeEndElement();
		}
	}

	private void writeDefnList(XMLStreamWriter out, List<?> defns) throws XMLStreamException {

		for (Object u : defns){
			UnifyingDefn rd = (UnifyingDefn) u;
			rd.write(out);
		}
	}

}
