package com.welromex.ee.pattern.preconditions;

import com.welromex.ee.expr.ExpressionADJ;
import com.welromex.ee.optim.RewriteContext;
import com.welromex.ee.pattern.Adjunct;
import com.welromex.ee.pattern.PatternADJ;
import com.welromex.expr.XPathParserPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;

/**
 * A simple class to hold nodes of unifying type.
 */
public class UnifyingDefn {
    /**
     * Element name used for export and in error messages
     */
    protected String exportName;

    Configuration config;
    PackageData pd;
    XPathParser xpe;
    protected ExpressionVisitor ev;

    /**
     * The context in which template formals can be parsed.
     * The context is recreated for each invocation (reusing the slots for efficiency).
     * We do this so that the slots (for purposes like let bindings) in context do not interfere with
     * slots of the implementing expression.
     */
    public RewriteContext context = null;

    /**
     * String form of the LHS of the definition
     */
    protected String patternS ;
    /**
     * Parsed pattern property value
     */
    public PatternADJ patternADJ = null;

    /**
     * Parsed LHS expression. Set by init()
     */
    public ExpressionADJ expressionADJ = null;

    /**
     * The when condition if present
     */
    protected String whenS;
    public ExpressionADJ whenADJ = null;

    /**
     * The RHS of the definition
     */
    protected String toS;
    public ExpressionADJ toADJ = null;

    /**
     * Modes where this definition is active
     */
    public List<StructuredQName> modes;

    /**
     * true if valid in all modes
     */
    boolean allModes = true;
    

    /**
     * The attributes are not read by this constructor.
     * @param config
     * @param atts
     * @throws XPathException 
     */
    UnifyingDefn(Configuration config,Attributes atts) throws XPathException {
        this(config);
    }
    
    /**
     * Each definition gets its own PackageData, RewriteContext and visitor, so slots bound during
     * unification are not shared between definitions.
     */
    UnifyingDefn(Configuration config) throws XPathException {
        super();
        this.config = config;
        this.pd = new PackageData(config);
        pd.setXPathVersion(30);
        this.context = new RewriteContext(config);
        this.ev = ExpressionVisitor.make(context);
        xpe = new XPathParserPE();
        xpe.setLanguage(0, 31);
    }
    
    /**
     * patternS must already be set through setProperty. A parse failure is reported as an
     * XPathException that names the failing property.
     */
    public void init(boolean usePattern) throws XPathException {
        if (usePattern)
            patternADJ = parsePattern("pattern",patternS);
        else
            expressionADJ = parse("pattern",patternS);
        if (whenS != null)
            this.whenADJ = parse("when",whenS);  
    }

    protected ExpressionADJ parse(String expr) throws XPathException {
        Expression e = xpe.parse(expr, 0, 0, context);
        
        return Adjunct.getExpressionAdjunct(e);
    }

    protected PatternADJ parsePattern(String expr) throws XPathException {
        Pattern p = Pattern.make(expr, context, pd);
        PatternADJ a = Adjunct.getPatternAdjunct(p);
        return a;
    } 

    /**
     * Unlike parse(expr), this variant also type-checks the result against the given context item.
     */
    protected ExpressionADJ parse(String expr,ContextItemStaticInfo ci) throws XPathException {
        Expression e = xpe.parse(expr, 0, 0, context);
        e.typeCheck(ev, ci);
        
        return Adjunct.getExpressionAdjunct(e);
    }


    protected ExpressionADJ parse(String propertyName,String expr) throws XPathException {
        try {
            return parse(expr);
        } catch (XPathException x) {
            propertyError(propertyName, expr, x);
            // propertyError always throws. This return only satisfies the method's signature.
            return null;
        }
    }
    
    protected PatternADJ parsePattern(String propertyName,String expr) throws XPathException {
        try {
            return parsePattern(expr);
        } catch (XPathException x) {
            propertyError(propertyName, expr, x);
            return null;
        }
    }
    
    protected ExpressionADJ parse(String propertyName,String expr,ContextItemStaticInfo ci) throws XPathException {
        try {
            return parse(expr,ci);
        } catch (XPathException x) {
            propertyError(propertyName, expr, x);
            return null;
        }
    }
 
    /**
     * Try to unify this definition with the term.  Only handles XPathExpressions
     * @param e The term
     * @return The bindings under which the term unifies with this definition
     */
    public Set<RewriteContext> unifyingBindings(ExpressionADJ e ) {
        // Slots are allocated again before each attempt so that bindings from an earlier term do
        // not carry over.
        context.allocateSlots();
        Set<RewriteContext> bindings = expressionADJ.unifyingBindings(e, context);
        return bindings;
    }
    
    /**
     * Try to unify this definition with the term.  Only handles XPathExpressions
     * @param e The term
     * @return The unified term.  Null if no unification.  Equality indicates nothing to do
     */
    public Expression unify(ExpressionADJ e) {
        
        context.allocateSlots();
        Expression unified = expressionADJ.unify(e,context);
        
        // The when clause is checked against the slots that this unification has just bound. toADJ
        // must therefore be interpolated from the same context.
        if (unified != null && checkWhen()) {
            Expression interpolated = toADJ.interpolateVariables(context);
            
            // cannot do early evaluation since unification will refer to running query
            // Need to typecheck since interpolating variables may impact types
            try {
                interpolated.typeCheck(ev, ExpressionADJ.ci);
            } catch (XPathException ex) {
                // If the type check fails, the error is printed and there is no rewrite.
                ex.printStackTrace();
                return null;
            }
            return interpolated;
        } else {
            return null;
        }
    }
    
    /**
     * Evaluate the when clause using the slot values in context
     * @return True if there is no when clause
     */
    public boolean checkWhen() {
        if (whenADJ == null) return true;
        Expression whenExpr = whenADJ.interpolateVariables(context);
        try {
            boolean ok = whenExpr.effectiveBooleanValue(context.makeEarlyEvaluationContext());
            return ok;
        } catch (XPathException ex) {
           ex.printStackTrace();
           // An evaluation error counts as the condition failing, so the definition does not apply.
           return false;
        }
    }
    
    /**
     * Evaluate the when clause using the slot values in the supplied context
     * @return True if there is no when clause
     */
    public boolean checkWhen(RewriteContext rc) {
        // Same as checkWhen(), but with the supplied bindings, such as one of those returned by
        // unifyingBindings.
        if (whenADJ == null) return true;
        Expression whenExpr = whenADJ.interpolateVariables(rc);
        try {
            boolean ok = whenExpr.effectiveBooleanValue(rc.makeEarlyEvaluationContext());
            return ok;
        } catch (XPathException ex) {
           ex.printStackTrace();
           return false;
        }
    }

    

    public void setProperties(Attributes atts) throws XPathException {
        for (int i = 0; i < atts.getLength(); i++) {
            final String name = atts.getLocalName(i);
            String value = atts.getValue(i);
            // Empty values and attributes in a namespace are skipped. An empty attribute therefore
            // leaves any earlier value in place.
            if (value.length() == 0 || !atts.getURI(i).isEmpty())
                continue;

            setProperty(name,value);
        }
    }
    
    public void setProperties(Map<String,String> props) throws XPathException {
        for (String name : props.keySet()) {
            String value = props.get(name);
            if (value.length() == 0)
                continue;
            setProperty(name,value);
        }
    }
    
    /**
     * Unrecognised names are ignored. An IllegalArgumentException raised while reading a mode name
     * becomes a configuration error.
     */
    public void setProperty(String name, String value) throws XPathException {
        try {
            if ("pattern".equals(name) && (value.length() > 0)) {
                patternS = value;
            }
            if ("when".equals(name) && (value.length() > 0)) {
                whenS = value;
            }
            if ("to".equals(name) && (value.length() > 0)) {
                toS = value;
            }
            if ("mode".equals(name) && (value.length() > 0)) {
                allModes = false;
                modes = new ArrayList<StructuredQName>();
                // If "#all" appears anywhere, allModes is true and the remaining names are not
                // read. For example, "a #default" gives modes [a, unnamed mode] with allModes
                // false.
                for (String s :              value.split("\\s+")) {
                    if (s.equals("#all")) {
                        allModes = true;
                        break;
                    }
                    StructuredQName qn;
                    if (s.equals("#default")) {
                        qn = Mode.UNNAMED_MODE_NAME;
                    } else {
                        qn = StructuredQName.fromEQName(s);
                    }
                    modes.add(qn);
                }

            }
        } catch (IllegalArgumentException e) {
            propertyError(name,value,e);
        }

    }
    
    public void propertyError(String propertyName, String value, Exception e) throws XPathException {
        throw new XPathException("Invalid configuration property " + exportName + "/@" + propertyName 
                + ". Supplied value '" + value + "'. " + e.getMessage());
    }
    
    public boolean checkMode(SimpleMode mode) { 
       // With no mode property, or with "#all", the definition applies in every mode.
       if (modes == null || allModes)
           return true;
       return modes.contains(mode.getModeName());
    }

    /**
     * Simple stylesheet side export
     * @param out
     */
    public void export(ExpressionPresenter out) {
        out.startElement(exportName);
        if (patternADJ != null) {
            patternADJ.export(out);
        }
        if (expressionADJ != null) {
            expressionADJ.export(out);
        }

        // toADJ must be set before export.
        toADJ.export(out);
        out.endElement();

    }
    
    /**
     * Write the definition as an XML element
     * @param out
     * @throws XMLStreamException 
     */
    public void write(XMLStreamWriter out) throws XMLStreamException {
        out.writeStartElement(exportName);
        writeAttributes(out);
        out.writeEndElement();
    }
    
    public void writeAttributes(XMLStreamWriter out) throws XMLStreamException {
        out.writeAttribute("pattern", patternS);
        
        if (whenS != null)    
            out.writeAttribute("when",whenS );
        if (toS != null)
            out.writeAttribute("to", toS);
        
        // Serialize modes: #all stands for every mode, including those listed before it
        if (allModes) {
            out.writeAttribute("mode", "#all");
        } else if (modes != null) {
            String buf = ""; 
            for (StructuredQName q : modes) {
                String name;
                // Mode names are written in the same forms that setProperty reads. The unnamed
                // mode is matched by identity and written as #default. A name with no namespace is
                // written as its local part, and any other name as an EQName.
                if (q == Mode.UNNAMED_MODE_NAME) {
                    name = "#default";
                } else if (q.getURI().equals("")) {
                    name = q.getLocalPart();
                } else {
                    name = q.getEQName();
                }
                buf += " " + name;
            }
            // substring(1) drops the leading space added before the first name.
            out.writeAttribute("mode", buf.substring(1));
            
        }
    }
    
}
