/*
 * Turns an exported package document into a StylesheetPackage. The export is parsed to a tiny
 * tree, and each co element's code child gives a global variable whose select expression is read
 * recursively. Reading an element means looking up its local name in the shared static table and
 * calling that loader, which reads its own children through getFirstChildExpression,
 * getSecondChildExpression or getExpressionWithRole. Local bindings are stacked while their body
 * is read so that variable references can find them. Completion actions registered during reading
 * run only after every component has been read.
 */
package com.welromex.trans;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Loads a package from its export: each element of the export vocabulary is read by the loader that the table eMap
 * names for it (an edition adds its own to the table); child expressions are found by position or by role, and work
 * that needs the whole package, such as resolving names, is done by completion actions once it is read.
 */
public class PackageLoaderPE {

    /** The loaders of expressions, by the local name of their element in the export. */
    protected static final Map<String, ExpressionLoader> eMap = new HashMap<String, ExpressionLoader>();

    /** Reads an expression from its element in the export. */
    public interface ExpressionLoader {
        /**
         * The loader is passed in so that the expression loader can read child elements and reach
         * the binding and package stacks.
         */
        Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException;
    }

    /** Work done once the whole package is read. */
    public interface Action {
        void perform() throws XPathException;
    }

    private final Configuration config;
    /**
     * loadPackage pushes onto this for the whole load, so loaders can reach the package being
     * built.
     */
    private final Stack<StylesheetPackage> packStack = new Stack<StylesheetPackage>();
    /**
     * Collected while reading, run in the order they were added, and then cleared.
     */
    private final List<Action> completionActions = new ArrayList<Action>();
    /**
     * Used as a stack: push and iteration both work from the front, so the innermost binding is
     * seen first.
     */
    private final Deque<LocalBinding> localBindings = new ArrayDeque<LocalBinding>();

    static {
        eMap.put("ContextItemExpression", (loader, e) -> new ContextItemExpression());
        eMap.put("Atomizer", (loader, e) -> new Atomizer(loader.getFirstChildExpression(e)));
        eMap.put("CopyOf", (loader, e) -> new CopyOf(loader.getFirstChildExpression(e)));
        eMap.put("forEach", (loader, e) -> new ForEach(loader.getFirstChildExpression(e), loader.getSecondChildExpression(e)));
        // The axis is looked up by its name and the node test is built from a numeric node kind; a
        // kind attribute that is not an integer raises NumberFormatException.
        eMap.put("axis", (loader, e) -> new AxisExpression(axis(e.getAttributeValue("", "name")),
                NodeKindTest.makeNodeKindTest(Integer.parseInt(e.getAttributeValue("", "kind")))));
        eMap.put("empty", (loader, e) -> Literal.makeLiteral(EmptySequence.getInstance()));
        eMap.put("atomic", (loader, e) -> {
            String type = e.getAttributeValue("", "type");
            String val = e.getAttributeValue("", "val");
            switch (type) {
                case "xs:string":
                    return Literal.makeLiteral(new StringValue(val));
                case "xs:untypedAtomic":
                    return Literal.makeLiteral(new UntypedAtomicValue(val));
                case "xs:integer":
                    // A value outside the long range raises NumberFormatException.
                    return Literal.makeLiteral(new IntegerValue(Long.parseLong(val)));
                case "xs:boolean":
                    // Only the exact text true gives true; any other text, including 1, gives
                    // false.
                    return Literal.makeLiteral(BooleanValue.get(val.equals("true")));
                default:
                    throw new XPathException("Cannot load a value of type " + type);
            }
        });
        eMap.put("let", (loader, e) -> {
            // The bound value is read before the binding is pushed, so references inside that
            // value cannot see this variable.
            LetExpression let = new LetExpression(loader.getQNameAttribute(e, "var"), loader.getFirstChildExpression(e));
            loader.localBindings.push(let);
            try {
                let.setAction(loader.getSecondChildExpression(e));
            } finally {
                loader.localBindings.pop();
            }
            return let;
        });
        eMap.put("varRef", (loader, e) -> {
            StructuredQName name = loader.getQNameAttribute(e, "name");
            // For example, in let $x := 1 return let $x := 2 return $x, the inner binding comes
            // first in the deque, so the reference binds to it.
            for (LocalBinding b : loader.localBindings) {
                if (b.getVariableQName().equals(name)) {
                    return new LocalVariableReference(b);
                }
            }
            // A reference that lies outside every enclosing let body ends here.
            throw new XPathException("No variable " + name.getEQName() + " is in scope");
        });
    }

    public PackageLoaderPE(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** The packages being read, the innermost on top. */
    public Stack<StylesheetPackage> getPackStack() {
        return packStack;
    }

    public void addCompletionAction(Action action) {
        completionActions.add(action);
    }

    /**
     * Load a package from its export (a package element, whose components are global variables)
     *
     * @throws XPathException if an element cannot be read
     */
    public StylesheetPackage loadPackage(Source source) throws XPathException {
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        // The export is parsed with default parse options into a new tiny tree.
        Sender.send(source, builder, new ParseOptions());
        // The first element child of the document node is taken as the package element; an export
        // without one raises IndexOutOfBoundsException.
        NodeInfo packageElement = children(builder.getCurrentRoot()).get(0);
        StylesheetPackage pack = config.makeStylesheetPackage();
        pack.setPackageName(packageElement.getAttributeValue("", "name"));
        packStack.push(pack);
        // One static context is shared by every global variable of the package.
        RetainedStaticContext rsc = new RetainedStaticContext(config, Configuration.XSLT);
        rsc.setPackageData(pack);
        for (NodeInfo child : children(packageElement)) {
            // Other children of the package element are skipped.
            if (child.getLocalPart().equals("co")) {
                // The first element child of co is the component's code; its name attribute gives
                // the variable name and its first child gives the select expression.
                NodeInfo code = children(child).get(0);
                Expression select = getFirstChildExpression(code);
                select.setRetainedStaticContext(rsc);
                pack.addGlobalVariable(new GlobalVariable(getQNameAttribute(code, "name"), select));
            }
        }
        // These run after every component has been added, so an action can refer to components
        // read later than the one that registered it.
        for (Action action : completionActions) {
            action.perform();
        }
        // Cleared so that this package's actions do not run again in a later load by the same
        // loader.
        completionActions.clear();
        packStack.pop();
        return pack;
    }

    /**
     * Collects only element children, in document order; text such as whitespace between elements
     * is dropped, so positions count elements only.
     */
    private static List<NodeInfo> children(NodeInfo element) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        AxisIterator iter = element.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child; (child = iter.next()) != null; ) {
            if (child.getNodeKind() == Type.ELEMENT) {
                list.add(child);
            }
        }
        return list;
    }

    private static byte axis(String name) throws XPathException {
        // The axis code is the index of the name in AxisInfo.axisName.
        for (byte a = 0; a < AxisInfo.axisName.length; a++) {
            if (AxisInfo.axisName[a].equals(name)) {
                return a;
            }
        }
        throw new XPathException("Unknown axis " + name);
    }

    /**
     * Read an expression from its element, through the loader that the table names for it
     *
     * @throws XPathException if no loader reads the element
     */
    public Expression loadExpression(NodeInfo element) throws XPathException {
        // The loader is chosen by local name only; the element's namespace is not looked at.
        ExpressionLoader loader = eMap.get(element.getLocalPart());
        if (loader == null) {
            throw new XPathException("Cannot load the expression " + element.getLocalPart());
        }
        return loader.loadFrom(this, element);
    }

    public Expression getFirstChildExpression(NodeInfo element) throws XPathException {
        // An element with no element child raises IndexOutOfBoundsException here, and
        // getSecondChildExpression likewise needs at least two.
        return loadExpression(children(element).get(0));
    }

    public Expression getSecondChildExpression(NodeInfo element) throws XPathException {
        return loadExpression(children(element).get(1));
    }

    /** The child expression written with the role given, or null if there is none. */
    public Expression getExpressionWithRole(NodeInfo element, String role) throws XPathException {
        for (NodeInfo child : children(element)) {
            // A child with no role attribute gives null and never matches; of several children
            // with the role, the first is read.
            if (role.equals(child.getAttributeValue("", "role"))) {
                return loadExpression(child);
            }
        }
        return null;
    }

    /** The attribute's value as a QName written as an EQName, or null if there is no attribute. */
    public StructuredQName getQNameAttribute(NodeInfo element, String name) {
        String value = element.getAttributeValue("", name);
        // The value is parsed as an EQName of the form Q{uri}local.
        return value == null ? null : StructuredQName.fromEQName(value);
    }

    /**
     * The comparer that a "comp" attribute names (as AtomicComparer.save() writes it)
     *
     * @throws XPathException if the comparer is unknown
     */
    public AtomicComparer makeAtomicComparer(String name, NodeInfo element) throws XPathException {
        // Only CCC is recognised, giving the shared codepoint collating comparer instance.
        if ("CCC".equals(name)) {
            return CodepointCollatingComparer.getInstance();
        }
        throw new XPathException("Unknown comparer " + name);
    }

    /** The operator code of an operator as the export writes it, or -1. */
    public static int getOperator(String op) {
        // The code is the index in Token.tokens of the first entry equal to op.
        for (int i = 0; i < Token.tokens.length; i++) {
            if (op.equals(Token.tokens[i])) {
                return i;
            }
        }
        return -1;
    }
}
