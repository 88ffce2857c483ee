package com.welromex;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.config.StyleNodeFactoryEE;
import com.welromex.ee.jaxp.SchemaFactoryImpl;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.MultithreadedForEach;
import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.pattern.PatternOptimizationEE;
import com.welromex.ee.s9api.SchemaValidatorImpl;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.optim.GeneralComparisonEE;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.trans.StylesheetPackageEE;
import com.welromex.ee.trans.ThreadManagerEE;
import com.welromex.ee.update.CopyModifyExpression;
import com.welromex.ee.update.DeleteExpression;
import com.welromex.ee.update.InsertExpression;
import com.welromex.ee.update.RenameExpression;
import com.welromex.ee.update.ReplaceNodeExpression;
import com.welromex.ee.update.ReplaceValueExpression;
import com.welromex.ee.validate.SchemaAttributeTest;
import com.welromex.functions.extfn.EXPathFileBaseDir;
import com.welromex.functions.hof.FunctionSequenceCoercer;
import com.welromex.functions.hof.InlineFunction;
import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorRule;
import com.welromex.xslt3.instruct.Fork;
import com.welromex.xslt3.instruct.IterateInstr;
import com.welromex.xslt3.instruct.RuleSetWithWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.xml.sax.helpers.AttributesImpl;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.instruct.WherePopulated;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.MergeGroupingIterator;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.expr.sort.SortKeyDefinitionList;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapEntry;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.NewMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.trans.BuiltInRuleSet;
import net.sf.saxon.trans.DeepCopyRuleSet;
import net.sf.saxon.trans.DeepSkipRuleSet;
import net.sf.saxon.trans.FailRuleSet;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.ShallowCopyRuleSet;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Does the host's part for each job of the enterprise classes: creates the configuration, builds what the
 * host would have compiled for the job, runs it on the files given, and prints the result.
 * <p>{@code java com.welromex.Example JOB FILE...}</p>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        try {
            System.out.println(run(args));
        } catch (XPathException e) {
            System.out.println("Error " + e.getErrorCodeLocalPart() + ": " + e.getMessage());
        }
    }

    /**
     * Run one job and return what it prints
     */
    public static String run(String... args) throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        int first = options(config, args);
        switch (args.length < 2 ? "" : args[0]) {
            case "update":
                return update(config, args[1]);
            case "copy-modify":
                return copyModify(config, args[1]);
            case "update-query":
                return updateQuery(config, args[1], args[2]);
            case "schema":
                return printed(out -> schema(config, args[first], out));
            case "jaxp":
                return printed(out -> jaxp(config, args[first], args[first + 1], out));
            case "validate":
                return printed(out -> validate(config, args, first, out));
            case "fn-schema":
                return printed(out -> fnSchema(config, args[1], out));
            case "schema-attribute":
                return printed(out -> schemaAttribute(config, args[1], args[2], args[3], out));
            case "bytecode":
                return printed(out -> bytecode(config, args[1], out));
            case "functions":
                return printed(out -> functions(config, args[1], out));
            case "vendor":
                return printed(out -> vendor(config, args[1], args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null, out));
            case "rules":
                return printed(out -> rules(config, args[1], args.length > 2 ? args[2] : "", out));
            case "stream":
                return printed(out -> stream(config, args[1], out));
            case "project":
                return printed(out -> project(config, args[1], args[2], out));
            case "switch":
                return printed(out -> switchOnName(config, args[1], out));
            case "lookup":
                return printed(out -> lookup(config, args[1], args[2], out));
            case "threads":
                return printed(out -> threads(config, args[1], out));
            case "package":
                return printed(out -> exportAndLoad(config, args[1], out));
            case "stylesheet":
                return printed(out -> stylesheet(config, args[1], out));
            default:
                return "Usage: java com.welromex.Example JOB FILE...\n"
                        + "  schema [-xsdversion:1.1] XSD | jaxp [-xsdversion:1.1] XSD XML\n"
                        + "  | validate [-xsdversion:1.1] [-report:FILE] XSD XML... | fn-schema XML\n"
                        + "  | schema-attribute XSD XML NAME | update XML | copy-modify XML | update-query XML QUERY | bytecode XML"
                        + " | functions XML | vendor XML [HOST PORT] | rules XML [SETTINGS] | stream XML | project XML NAME\n"
                        + "  | switch XML | lookup XML VALUE | threads XML | package XML | stylesheet XSL";
        }
    }

    private interface Job {
        void run(PrintStream out) throws Exception;
    }

    /**
     * Apply the options that stand before a job's files, as on the host's command line: -xsdversion:V sets the
     * configuration's XSD version; others are left to the job
     *
     * @return the index of the first file
     */
    private static int options(EnterpriseConfiguration config, String[] args) {
        int i = 1;
        for (; i < args.length - 1 && args[i].matches("-\\w+:.*"); i++) {
            if (args[i].startsWith("-xsdversion:")) {
                config.setConfigurationProperty(EnterpriseConfiguration.XSD_VERSION, args[i].substring(12));
            }
        }
        return i;
    }

    /** What a job that prints to a stream prints, without the last line end. */
    private static String printed(Job job) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        job.run(new PrintStream(bytes, true, "UTF-8"));
        return bytes.toString("UTF-8").replaceAll("\\R$", "");
    }

    static NodeInfo load(Configuration config, String file) throws XPathException {
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        builder.setSystemId(new File(file).toURI().toString());
        Sender.send(new StreamSource(new File(file)), builder, new ParseOptions());
        return builder.getCurrentRoot();
    }

    static String serialize(Configuration config, NodeInfo node) throws XPathException {
        StringWriter sw = new StringWriter();
        Receiver out = config.getSerializerFactory().getReceiver(new StreamResult(sw), config.makePipelineConfiguration(), new Properties());
        node.copy(out, 6, ExplicitLocation.UNKNOWN_LOCATION);
        out.close();
        return sw.toString();
    }

    private static List<NodeInfo> elementChildren(NodeInfo node) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        AxisIterator iter = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child; (child = iter.next()) != null; ) {
            if (child.getNodeKind() == Type.ELEMENT) {
                list.add(child);
            }
        }
        return list;
    }

    /** The first element, in document order, with a text node child that is not all whitespace. */
    private static NodeInfo firstTextBearing(NodeInfo node) {
        AxisIterator iter = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child; (child = iter.next()) != null; ) {
            if (child.getNodeKind() == Type.TEXT && !child.getStringValue().trim().isEmpty()) {
                return node;
            }
        }
        for (NodeInfo child : elementChildren(node)) {
            NodeInfo found = firstTextBearing(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Orphan orphan(Configuration config, short kind, String name, String value) {
        Orphan o = new Orphan(config);
        o.setNodeKind(kind);
        o.setNodeName(new NoNamespaceName(name));
        o.setStringValue(value);
        return o;
    }

    /** Evaluate an updating expression into a new pending update list and apply it. */
    private static void applyUpdates(Configuration config, Expression exp, Item contextItem, int validation) throws XPathException {
        exp.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XQUERY));
        exp = exp.typeCheck(new ExpressionVisitor(), ContextItemStaticInfo.DEFAULT);
        exp.checkForUpdatingSubexpressions();
        XPathContextMajor context = new Controller(config).newXPathContext();
        context.setContextItem(contextItem);
        PendingUpdateList pul = config.newPendingUpdateList();
        exp.evaluatePendingUpdates(context, pul);
        pul.apply(context, validation);
    }

    /**
     * The updating expressions of XQuery Update over the document's root element R: insert
     * &lt;added/&gt; as last into R, insert attribute added="yes" into R, replace the value of the first
     * text-bearing element with "changed", rename R's first element child to "renamed", delete R's last
     * element child, and replace R's second element child with &lt;replacement/&gt;.
     */
    static String update(Configuration config, String file) throws XPathException {
        NodeInfo doc = load(config, file);
        NodeInfo root = elementChildren(doc).get(0);
        List<NodeInfo> children = elementChildren(root);
        Expression target = Literal.makeLiteral(root);
        List<Expression> updates = new ArrayList<Expression>();
        updates.add(new InsertExpression(Literal.makeLiteral(orphan(config, Type.ELEMENT, "added", "")), target,
                117, Validation.PRESERVE, true, true));
        updates.add(new InsertExpression(Literal.makeLiteral(orphan(config, Type.ATTRIBUTE, "added", "yes")), target.copy(),
                120, Validation.PRESERVE, true, true));
        updates.add(new ReplaceValueExpression(Literal.makeLiteral(firstTextBearing(root)), new StringLiteral("changed")));
        updates.add(new RenameExpression(Literal.makeLiteral(children.get(0)), new StringLiteral("renamed"),
                new QueryModule(config).getNamespaceResolver(), null));
        updates.add(new DeleteExpression(Literal.makeLiteral(children.get(children.size() - 1))));
        updates.add(new ReplaceNodeExpression(Literal.makeLiteral(children.get(1)),
                Literal.makeLiteral(orphan(config, Type.ELEMENT, "replacement", "")), Validation.PRESERVE));
        applyUpdates(config, new Block(updates.toArray(new Expression[0])), doc, Validation.SKIP);
        return serialize(config, doc);
    }

    /**
     * copy $c := R modify (rename node $c as "copy", delete node $c/E/F) return $c, where R is the
     * document's root element, E the name of its first element child and F the name of that child's first
     * element child; prints the result, then the original, which the copy-modify leaves as it was.
     */
    static String copyModify(Configuration config, String file) throws XPathException {
        NodeInfo doc = load(config, file);
        NodeInfo root = elementChildren(doc).get(0);
        LetExpression copy = new LetExpression(new StructuredQName("", "", "c"), new CopyOf(Literal.makeLiteral(root)));
        NodeInfo first = elementChildren(root).get(0);
        Expression path = new SlashExpression(
                new SlashExpression(new LocalVariableReference(copy), step(config, first.getLocalPart())),
                step(config, elementChildren(first).get(0).getLocalPart()));
        Expression modify = new Block(new Expression[]{
                new RenameExpression(new LocalVariableReference(copy), new StringLiteral("copy"),
                        new QueryModule(config).getNamespaceResolver(), null),
                new DeleteExpression(path)});
        CopyModifyExpression cme = new CopyModifyExpression(modify, new LocalVariableReference(copy), Validation.SKIP);
        cme.setCopyBindings(new LocalVariableReference(copy));
        copy.setAction(cme);
        return evaluate(config, copy, doc) + "\n" + serialize(config, doc);
    }

    private static Expression step(Configuration config, String name) {
        return new AxisExpression(AxisInfo.CHILD, new NameTest(Type.ELEMENT, "", name, config.getNamePool()));
    }

    /**
     * Parse an XQuery Update query with the configuration's updating parser, run it with the
     * document as context item, and print the changed document (or, for a query that returns a value,
     * the value).
     */
    static String updateQuery(Configuration config, String file, String query) throws XPathException {
        NodeInfo doc = load(config, file);
        XQueryParser parser = config.newExpressionParser("XQ", true, 31);
        QueryModule module = new QueryModule(config);
        Expression exp = parser.makeXQueryExpression(query, module, config);
        if (exp.isUpdatingExpression()) {
            applyUpdates(config, exp, doc, module.getRevalidationMode());
            return serialize(config, doc);
        }
        return evaluate(config, exp, doc);
    }

    private static String evaluate(Configuration config, Expression exp, Item contextItem) throws XPathException {
        exp.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XQUERY));
        exp = exp.typeCheck(new ExpressionVisitor(), ContextItemStaticInfo.DEFAULT);
        exp.checkForUpdatingSubexpressions();
        XPathContextMajor context = new Controller(config).newXPathContext();
        context.setContextItem(contextItem);
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = exp.iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            sb.append(item instanceof NodeInfo ? serialize(config, (NodeInfo) item) : item.getStringValue());
        }
        return sb.toString();
    }

    /**
     * Compile a schema and print its global element and type names, or the schema errors with their
     * line numbers.
     *
     * @param xsd the schema document
     * @param out where to print
     */
    static void schema(EnterpriseConfiguration config, String xsd, PrintStream out) {
        SchemaCompiler compiler = config.makeSchemaCompiler();
        compiler.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
                out.println("Warning" + where(e.getLocator()) + ": " + e.getMessage());
            }

            public void error(TransformerException e) {
                out.println("Error" + where(e.getLocator()) + ": " + e.getMessage());
            }

            public void fatalError(TransformerException e) {
                error(e);
            }
        });
        try {
            PreparedSchema schema = compiler.compile(new StreamSource(new File(xsd)));
            config.addSchema(schema);
            for (ElementDecl decl : schema.getElementDecls()) {
                out.println("element " + decl.getComponentName().getClarkName());
            }
            for (SchemaType type : schema.getTypes()) {
                out.println("type " + type.getStructuredQName().getClarkName());
            }
        } catch (SchemaException e) {
            out.println(e.getMessage());
        }
    }

    /**
     * Validate an instance document through JAXP (SchemaFactoryImpl and ValidatorImpl) and print "valid",
     * or each error with its line.
     *
     * @param xsd the schema document
     * @param xml the instance document
     * @param out where to print
     * @throws IOException if a document cannot be read
     */
    static void jaxp(EnterpriseConfiguration config, String xsd, String xml, PrintStream out) throws IOException {
        ErrorHandler printing = new ErrorHandler() {
            public void warning(SAXParseException e) {
                out.println("Warning on line " + e.getLineNumber() + ": " + e.getMessage());
            }

            public void error(SAXParseException e) {
                out.println("Error on line " + e.getLineNumber() + ": " + e.getMessage());
            }

            public void fatalError(SAXParseException e) {
                error(e);
            }
        };
        try {
            SchemaFactoryImpl factory = new SchemaFactoryImpl(config);
            factory.setErrorHandler(printing);
            Schema schema = factory.newSchema(new StreamSource(new File(xsd)));
            Validator validator = schema.newValidator();
            validator.setErrorHandler(printing);
            validator.validate(new StreamSource(new File(xml)));
            out.println("valid");
        } catch (SAXParseException e) {
            // reported to the error handler already
        } catch (SAXException e) {
            out.println(e.getException() != null ? e.getException().getMessage() : e.getMessage());
        }
    }

    private static String where(SourceLocator loc) {
        if (loc == null || loc.getLineNumber() < 0) {
            return "";
        }
        String file = loc.getSystemId() == null ? "" : " of " + loc.getSystemId().substring(loc.getSystemId().lastIndexOf('/') + 1);
        return " on line " + loc.getLineNumber() + file;
    }

    /**
     * Validate a document through the s9api validator (SchemaValidatorImpl) against the schemas loaded into the
     * configuration, printing each error with its path, line and error code
     *
     * @param report where to write the XML invalidity report, or null; with a report the errors go to it
     * @return the validated document, or null if it is invalid
     */
    private static NodeInfo validated(EnterpriseConfiguration config, String xml, String report, PrintStream out)
            throws Exception {
        SchemaValidatorImpl validator = new SchemaValidatorImpl(new Processor(config));
        validator.setInvalidityHandler(new InvalidityHandler() {
            public void startReporting(String systemId) {
            }

            public void reportInvalidity(Invalidity e) {
                out.println("Error at " + e.getPath() + " on line " + e.getLineNumber() + " (" + e.getErrorCode() + "): "
                        + e.getMessage());
            }

            public Sequence endReporting() {
                return null;
            }
        });
        XdmDestination result = new XdmDestination();
        validator.setDestination(result);
        XdmDestination reportTree = new XdmDestination();
        if (report != null) {
            validator.setValidityReporting(reportTree);
        }
        try {
            validator.validate(new StreamSource(new File(xml)));
            return result.getXdmNode().getUnderlyingNode();
        } catch (SaxonApiException e) {
            out.println(e.getMessage());
            return null;
        } finally {
            if (report != null) {
                Files.write(Paths.get(report), serialize(config, reportTree.getXdmNode().getUnderlyingNode())
                        .getBytes(StandardCharsets.UTF_8));
                out.println("Report written to " + report);
            }
        }
    }

    /**
     * Compile a schema, validate a document against it through s9api, and print the validated document
     * or the errors; with REPORT, write the XML invalidity report there instead of printing the errors.
     */
    static void validate(EnterpriseConfiguration config, String xsd, String xml, String report, PrintStream out)
            throws Exception {
        config.addSchema(config.makeSchemaCompiler().compile(new StreamSource(new File(xsd))));
        NodeInfo doc = validated(config, xml, report, out);
        if (doc != null) {
            out.println(serialize(config, doc));
        }
    }

    /**
     * The validate job from its arguments: options (-report:FILE), the schema, then one document, or several that are
     * validated together (SchemaValidatorImpl.validateMultiple), each printed with its result
     */
    static void validate(EnterpriseConfiguration config, String[] args, int first, PrintStream out) throws Exception {
        String report = null;
        for (int i = 1; i < first; i++) {
            report = args[i].startsWith("-report:") ? args[i].substring(8) : report;
        }
        if (args.length - first == 2) {
            validate(config, args[first], args[first + 1], report, out);
            return;
        }
        config.addSchema(config.makeSchemaCompiler().compile(new StreamSource(new File(args[first]))));
        SchemaValidatorImpl validator = new SchemaValidatorImpl(new Processor(config));
        XdmDestination reports = new XdmDestination();
        validator.setValidityReporting(reports);
        List<Source> sources = new ArrayList<Source>();
        for (int i = first + 1; i < args.length; i++) {
            sources.add(new StreamSource(new File(args[i])));
        }
        validator.validateMultiple(sources);
        NodeInfo all = reports.getXdmNode().getUnderlyingNode();
        for (int i = first + 1; i < args.length; i++) {
            // the reports come in the order the documents were finished; each names its document
            for (NodeInfo one : elementChildren(elementChildren(all).get(0))) {
                if (sources.get(i - first - 1).getSystemId().equals(one.getAttributeValue("", "system-id"))) {
                    List<NodeInfo> errors = new ArrayList<NodeInfo>();
                    for (NodeInfo e : elementChildren(one)) {
                        if (e.getLocalPart().equals("error")) {
                            errors.add(e);
                        }
                    }
                    out.println(args[i] + ": " + (errors.isEmpty() ? "valid" : "invalid, " + errors.size() + " error(s)"));
                    for (NodeInfo e : errors) {
                        out.println("  Error at " + e.getAttributeValue("", "path") + " on line "
                                + e.getAttributeValue("", "line") + ": " + e.getStringValue());
                    }
                }
            }
        }
        if (report != null) {
            Files.write(Paths.get(report), serialize(config, all).getBytes(StandardCharsets.UTF_8));
            out.println("Report written to " + report);
        }
    }

    /**
     * Validate an fn:analyze-string-result document against the built-in schema for the fn namespace,
     * which no schema document supplies, and print each element with its type annotation.
     */
    static void fnSchema(EnterpriseConfiguration config, String xml, PrintStream out) throws Exception {
        NodeInfo doc = validated(config, xml, null, out);
        if (doc != null) {
            printTypes(doc, out);
        }
    }

    private static void printTypes(NodeInfo node, PrintStream out) {
        for (NodeInfo child : elementChildren(node)) {
            out.println(child.getDisplayName() + ": " + child.getSchemaType().getStructuredQName().getEQName());
            printTypes(child, out);
        }
    }

    /**
     * Compile a schema, validate a document against it, and show which attributes of the validated
     * document the test schema-attribute(NAME) matches, NAME naming a global attribute declaration as {uri}local
     * or local.
     */
    static void schemaAttribute(EnterpriseConfiguration config, String xsd, String xml, String name, PrintStream out)
            throws Exception {
        config.addSchema(config.makeSchemaCompiler().compile(new StreamSource(new File(xsd))));
        int close = name.indexOf('}');
        AttributeDecl decl = config.getSuperSchema().getAttributeDecl(
                new StructuredQName("", close < 0 ? "" : name.substring(1, close), name.substring(close + 1)));
        if (decl == null) {
            out.println("No global attribute declaration " + name);
            return;
        }
        NodeInfo doc = validated(config, xml, null, out);
        if (doc != null) {
            SchemaAttributeTest test = new SchemaAttributeTest(decl);
            out.println(test);
            printMatches(doc, test, "", out);
        }
    }

    private static void printMatches(NodeInfo node, SchemaAttributeTest test, String path, PrintStream out) {
        for (NodeInfo child : elementChildren(node)) {
            String here = path + "/" + child.getDisplayName();
            AxisIterator atts = child.iterateAxis(AxisInfo.ATTRIBUTE);
            for (NodeInfo att; (att = atts.next()) != null; ) {
                out.println(here + "/@" + att.getDisplayName() + (test.matchesNode(att) ? ": matches" : ": no match"));
            }
            printMatches(child, test, here, out);
        }
    }

    /**
     * Declare a key over the document (named after the root's first element child E, matching the E
     * elements, its use expression the first attribute A of the first E), compile expressions to byte code, run
     * each against the document and print its result next to the result of the same expression interpreted:
     * key() with the first E's A value, with the first and last E's A values, a FunctionSequenceCoercer over
     * two function items, and a cast to xs:integer of the first E's last attribute value; then the mistakes
     * that the generated code checks for.
     */
    static void bytecode(EnterpriseConfiguration config, String xml, PrintStream out) throws XPathException {
        NodeInfo doc = load(config, xml);
        List<NodeInfo> es = elementChildren(elementChildren(doc).get(0));
        NodeInfo first = es.get(0);
        List<NodeInfo> atts = new ArrayList<NodeInfo>();
        AxisIterator attIter = first.iterateAxis(AxisInfo.ATTRIBUTE);
        for (NodeInfo att; (att = attIter.next()) != null; ) {
            atts.add(att);
        }
        String e = first.getLocalPart();
        String a = atts.get(0).getLocalPart();
        KeyManager keys = new KeyManager();
        keys.addKeyDefinitionSet(new KeyDefinitionSet(new StructuredQName("", "", e),
                new NameTest(Type.ELEMENT, "", e, config.getNamePool()),
                new AxisExpression(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", a, config.getNamePool()))));
        String firstValue = atts.get(0).getStringValue();
        String lastValue = es.get(es.size() - 1).iterateAxis(AxisInfo.ATTRIBUTE).next().getStringValue();
        SpecificFunctionType unary = new SpecificFunctionType(new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE);
        RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.FUNCTION, "for-each", 1);
        Orphan orphan = orphan(config, Type.ELEMENT, e, "");
        config.setConfigurationProperty(EnterpriseConfiguration.GENERATE_BYTE_CODE, true);
        CompilerService compiler = config.getCompilerService();
        String[] labels = {
                "key('" + e + "', '" + firstValue + "')",
                "key('" + e + "', ('" + firstValue + "', '" + lastValue + "'))",
                "two function items coerced to " + unary,
                "'" + atts.get(atts.size() - 1).getStringValue() + "' cast as xs:integer",
                "key('undeclared', '" + firstValue + "')",
                "key('" + e + "', '" + firstValue + "', $element-without-document)",
                "'twelve' cast as xs:integer",
                "'not a function' coerced to " + unary};
        Expression[] exps = {
                new SystemFunctionCall(new KeyFn(keys), new StringLiteral(e), new StringLiteral(firstValue), new ContextItemExpression()),
                new SystemFunctionCall(new KeyFn(keys), new StringLiteral(e), Literal.makeLiteral(new SequenceExtent(
                        List.of(new StringValue(firstValue), new StringValue(lastValue)))), new ContextItemExpression()),
                new FunctionSequenceCoercer(Literal.makeLiteral(new SequenceExtent(List.of(
                        new StringFunction("upper-case", String::toUpperCase), new StringFunction("lower-case", String::toLowerCase)))),
                        unary, role),
                new CastExpression(new StringLiteral(atts.get(atts.size() - 1).getStringValue()), BuiltInAtomicType.INTEGER, false),
                new SystemFunctionCall(new KeyFn(keys), new StringLiteral("undeclared"), new StringLiteral(firstValue), new ContextItemExpression()),
                new SystemFunctionCall(new KeyFn(keys), new StringLiteral(e), new StringLiteral(firstValue), Literal.makeLiteral(orphan)),
                new CastExpression(new StringLiteral("twelve"), BuiltInAtomicType.INTEGER, false),
                new FunctionSequenceCoercer(new StringLiteral("not a function"), unary, role)};
        for (int i = 0; i < exps.length; i++) {
            exps[i].setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XSLT));
            Expression compiled = compiler.compileToByteCode(exps[i]);
            out.println(labels[i]);
            out.println("  byte code:   " + results(config, compiled, doc, e));
            out.println("  interpreted: " + results(config, exps[i], doc, e));
        }
    }

    /** The items of the expression's value, each function item shown with its result for the string given. */
    private static String results(Configuration config, Expression exp, NodeInfo contextItem, String arg) {
        XPathContextMajor context = new Controller(config).newXPathContext();
        context.setContextItem(contextItem);
        StringBuilder sb = new StringBuilder();
        try {
            SequenceIterator iter = exp.iterate(context);
            for (Item item; (item = iter.next()) != null; ) {
                sb.append(sb.length() == 0 ? "" : " ").append(item instanceof NodeInfo ? serialize(config, (NodeInfo) item)
                        : item instanceof Function ? ((AbstractFunction) item).getDescription() + "('" + arg + "') = "
                        + ((Function) item).call(context, new Sequence[]{new StringValue(arg)}).iterate().next().getStringValue()
                        : item.getStringValue());
            }
            return sb.toString();
        } catch (XPathException err) {
            return "error " + err.getErrorCodeLocalPart() + ": " + err.getMessage();
        }
    }

    /** A function item of the host's: one string to string function. */
    private static class StringFunction extends AbstractFunction {

        private final String name;
        private final java.util.function.Function<String, String> op;

        StringFunction(String name, java.util.function.Function<String, String> op) {
            this.name = name;
            this.op = op;
        }

        public int getArity() {
            return 1;
        }

        public FunctionItemType getFunctionItemType() {
            return new SpecificFunctionType(new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE);
        }

        public StructuredQName getFunctionName() {
            return new StructuredQName("fn", NamespaceConstant.FN, name);
        }

        public String getDescription() {
            return name;
        }

        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            return new StringValue(op.apply(args[0].iterate().next().getStringValue()));
        }
    }

    /** What an expression that the host would have compiled from a few lines of XPath computes. */
    interface Computation {
        Sequence evaluate(XPathContext context) throws XPathException;
    }

    static Expression computed(Computation computation) {
        return new Expression() {
            public SequenceIterator iterate(XPathContext context) throws XPathException {
                return computation.evaluate(context).iterate();
            }

            public Expression copy() {
                return this;
            }
        };
    }

    interface Body {
        Sequence apply(Sequence[] args) throws XPathException;
    }

    /** An inline function item, made as XPathParserPE makes one: a user function whose body reads its parameters. */
    static InlineFunction inline(int arity, Body body) {
        UserFunctionParameter[] params = new UserFunctionParameter[arity];
        for (int i = 0; i < arity; i++) {
            params[i] = new UserFunctionParameter(new StructuredQName("", "", "p" + (i + 1)), SequenceType.ANY_SEQUENCE);
        }
        UserFunction function = new UserFunction();
        function.setParameterDefinitions(params);
        function.setBody(computed(c -> {
            Sequence[] args = new Sequence[arity];
            for (int i = 0; i < arity; i++) {
                args[i] = c.evaluateLocalVariable(params[i]);
            }
            return body.apply(args);
        }));
        return new InlineFunction(function);
    }

    /** Look a function up by name and arity in the standard function table, as the host's parser does, and call it. */
    static Sequence call(RetainedStaticContext rsc, XPathContext context, String name, Sequence... args) throws XPathException {
        return SystemFunction.makeFunction(name, rsc, args.length).call(context, args);
    }

    /** The string values of the items, separated by spaces. */
    static String show(Sequence value) throws XPathException {
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = value.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    /** A function item that the host would have compiled from an inline function of one argument. */
    private interface ItemBody {
        Sequence call(Item arg) throws XPathException;
    }

    private static Function function(ItemBody body) {
        return new CallableFunction(1, "inline function", (context, args) -> body.call(args[0].iterate().next()));
    }

    /**
     * Bind a function of the vendor library by name (a local name in the vendor namespace, or a StructuredQName) and
     * arity, as the host's parser would, and evaluate the call with the document as context item. Each argument is an
     * expression, a string, a list of items or a value.
     */
    @SuppressWarnings("unchecked")
    private static SequenceExtent vendorCall(EnterpriseConfiguration config, QueryModule env, NodeInfo doc, Object name,
                                       Object... args) throws XPathException {
        Expression[] exps = new Expression[args.length];
        for (int i = 0; i < args.length; i++) {
            exps[i] = args[i] instanceof Expression ? (Expression) args[i]
                    : args[i] instanceof String ? new StringLiteral((String) args[i])
                    : Literal.makeLiteral(args[i] instanceof List ? new SequenceExtent((List<Item>) args[i]) : (GroundedValue) args[i]);
        }
        StructuredQName qName = name instanceof StructuredQName ? (StructuredQName) name
                : new StructuredQName("", NamespaceConstant.SAXON, (String) name);
        Expression exp = config.getVendorFunctionLibrary().bind(new SymbolicName(158, qName, args.length), exps, env);
        XPathContextMajor context = new Controller(config).newXPathContext();
        context.setContextItem(doc);
        return new SequenceExtent(exp.iterate(context));
    }

    /** Nodes as XML, atomic values as strings; space-separated. */
    private static String show(Configuration config, SequenceExtent value) throws XPathException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.getLength(); i++) {
            Item item = value.itemAt(i);
            sb.append(i == 0 ? "" : " ").append(item instanceof NodeInfo ? serialize(config, (NodeInfo) item) : item.getStringValue());
        }
        return sb.toString();
    }

    static int length(Sequence value) throws XPathException {
        return value.head().getStringValue().length();
    }

    /** An accumulator that counts the elements started so far: 0, then $value + 1 at the start of each element. */
    static Accumulator elementCounter() {
        UserFunctionParameter value = new UserFunctionParameter(new StructuredQName("", "", "value"), SequenceType.ANY_SEQUENCE);
        Accumulator counter = new Accumulator(new StructuredQName("", "", "element-count"),
                Literal.makeLiteral(new IntegerValue(0)), false);
        counter.addRule(new AccumulatorRule(NodeKindTest.ELEMENT, 0, false, value,
                computed(c -> new IntegerValue(((IntegerValue) c.evaluateLocalVariable(value).head()).longValue() + 1))));
        return counter;
    }

    private static void collectElements(NodeInfo node, List<Item> elements) {
        for (NodeInfo child : elementChildren(node)) {
            elements.add(child);
            collectElements(child, elements);
        }
    }

    private static void printError(String call, PrintStream out, Job job) throws Exception {
        try {
            job.run(out);
        } catch (XPathException e) {
            out.println(call + ": " + e.getErrorCodeLocalPart() + " " + e.getMessage());
        }
    }

    /**
     * The standard functions that the enterprise edition adds, looked up by name and arity in the
     * standard function table and called, with inline function items as their function arguments, on the elements of
     * the document in document order
     */
    static void functions(EnterpriseConfiguration config, String file, PrintStream out) throws Exception {
        RetainedStaticContext rsc = new RetainedStaticContext(config, Configuration.XSLT);
        XPathContextMajor context = new Controller(config).newXPathContext();
        List<Item> list = new ArrayList<Item>();
        collectElements(load(config, file), list);
        List<Item> nameList = new ArrayList<Item>();
        List<Item> textList = new ArrayList<Item>();
        for (Item e : list) {
            nameList.add(new StringValue(((NodeInfo) e).getDisplayName()));
            textList.add(new StringValue(e.getStringValue()));
        }
        Sequence elements = new SequenceExtent(list);
        Sequence names = new SequenceExtent(nameList);
        out.println("sort: " + show(call(rsc, context, "sort", names, inline(1, a -> new IntegerValue(length(a[0]))))));
        out.println("fold-left: " + show(call(rsc, context, "fold-left", elements, new IntegerValue(0),
                inline(2, a -> new IntegerValue(((IntegerValue) a[0].head()).longValue() + length(a[1]))))));
        out.println("fold-right: " + show(call(rsc, context, "fold-right", elements, new IntegerValue(0),
                inline(2, a -> new IntegerValue(length(a[0]) + ((IntegerValue) a[1].head()).longValue())))));
        out.println("filter: " + show(call(rsc, context, "filter", names, inline(1, a -> BooleanValue.get(length(a[0]) > 3)))));
        out.println("for-each: " + show(call(rsc, context, "for-each", names,
                inline(1, a -> new StringValue(a[0].head().getStringValue().toUpperCase())))));
        out.println("for-each-pair: " + show(call(rsc, context, "for-each-pair", names, new SequenceExtent(textList),
                inline(2, a -> new StringValue(a[0].head().getStringValue() + "=" + a[1].head().getStringValue())))));
        Function concat = (Function) call(rsc, context, "function-lookup", new QNameValue("fn", NamespaceConstant.FN, "concat"),
                new IntegerValue(2));
        out.println("function-lookup(fn:concat, 2): function-arity " + show(call(rsc, context, "function-arity", concat))
                + ", function-name " + show(call(rsc, context, "function-name", concat)));
        out.println("apply: " + show(call(rsc, context, "apply", concat,
                new SimpleArrayItem(Arrays.asList(nameList.get(0), nameList.get(1))))));
        for (int i = 0; i < 2; i++) {
            HashTrieMap rng = (HashTrieMap) call(rsc, context, "random-number-generator", new StringValue("42"));
            HashTrieMap next = (HashTrieMap) ((Function) rng.get(new StringValue("next"))).call(context, new Sequence[0]);
            out.println("random-number-generator(42): " + show(rng.get(new StringValue("number"))) + " "
                    + show(next.get(new StringValue("number"))) + ", permute: "
                    + show(((Function) rng.get(new StringValue("permute"))).call(context, new Sequence[]{names})));
        }
        out.println("copy-of: " + serialize(config, (NodeInfo) call(rsc, context, "copy-of", list.get(1)).head()));
        out.println("snapshot: " + serialize(config, ((NodeInfo) call(rsc, context, "snapshot", list.get(1)).head()).getRoot()));
        out.println("stream-available: " + show(call(rsc, context, "stream-available", new StringValue(file))) + ", of a missing file: "
                + show(call(rsc, context, "stream-available", new StringValue(file + ".missing"))));
        rsc.getPackageData().getAccumulatorRegistry().addAccumulator(elementCounter());
        for (Item e : list) {
            context.setContextItem(e);
            out.println("element-count at " + ((NodeInfo) e).getDisplayName() + ": before "
                    + show(call(rsc, context, "accumulator-before", new StringValue("element-count")))
                    + ", after " + show(call(rsc, context, "accumulator-after", new StringValue("element-count"))));
        }
        out.println("function-lookup(fn:no-such-function, 1): ("
                + show(call(rsc, context, "function-lookup", new QNameValue("fn", NamespaceConstant.FN, "no-such-function"),
                new IntegerValue(1))) + ")");
        printError("apply(concat#2, [one member])", out, o -> call(rsc, context, "apply", concat,
                new SimpleArrayItem(Arrays.asList(nameList.get(0)))));
        printError("accumulator-before('undeclared')", out, o -> call(rsc, context, "accumulator-before",
                new StringValue("undeclared")));
        out.println("current-output-uri(): (" + show(call(rsc, context, "current-output-uri")) + ")");
        File output = new File(System.getProperty("java.io.tmpdir"), "current-output-uri.txt");
        Expression resultDocument = new ResultDocument(new StringLiteral(output.toURI().toString()),
                SystemFunction.makeCall("current-output-uri", rsc));
        resultDocument.setRetainedStaticContext(rsc);
        resultDocument.process(context);
        out.println("current-output-uri() in xsl:result-document: " + new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
        // what xsl:merge sets for each group: the merge of two sources of the elements, those with element children
        // and the leaves, each in order of its merge key, the element's depth
        TreeMap<Integer, Map<String, List<Item>>> merged = new TreeMap<Integer, Map<String, List<Item>>>();
        for (Item e : list) {
            int depth = 0;
            for (NodeInfo a = ((NodeInfo) e).getParent(); a.getParent() != null; a = a.getParent()) {
                depth++;
            }
            Map<String, List<Item>> group = merged.computeIfAbsent(depth + 1, d -> new LinkedHashMap<String, List<Item>>());
            group.computeIfAbsent("parents", k -> new ArrayList<Item>());
            group.computeIfAbsent("leaves", k -> new ArrayList<Item>());
            group.get(elementChildren((NodeInfo) e).isEmpty() ? "leaves" : "parents").add(e);
        }
        for (Map.Entry<Integer, Map<String, List<Item>>> group : merged.entrySet()) {
            context.setCurrentMergeGroupIterator(new MergeGroupingIterator(group.getValue(),
                    Collections.<AtomicValue>singletonList(new IntegerValue(group.getKey()))));
            out.println("merge: current-merge-key() " + show(call(rsc, context, "current-merge-key")) + ", current-merge-group() "
                    + names(call(rsc, context, "current-merge-group")) + ", current-merge-group('leaves') "
                    + names(call(rsc, context, "current-merge-group", new StringValue("leaves"))));
        }
        context.setCurrentMergeGroupIterator(null);
        printError("current-merge-group() outside xsl:merge", out, o -> call(rsc, context, "current-merge-group"));
    }

    private static String names(Sequence nodes) throws XPathException {
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = nodes.iterate();
        for (Item node; (node = iter.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : " ").append(((NodeInfo) node).getDisplayName());
        }
        return sb.toString();
    }

    /**
     * The vendor extension functions, bound through the configuration's vendor function library and called
     * on the document's root element R and its element children (the items), with N the first attribute of the first
     * item whose value is a number: highest by the items' text and by N, lowest by N, leading while the text is
     * below 10, sort by N, index by N and key-map by the first item's first attribute with a lookup in each,
     * deep-equal of the second and last items and of the first and second, parse and serialize, parse-html,
     * last-modified, file:base-dir, function and try, evaluate of ./R/item-name, remember, and two mistakes; then
     * evaluate-node, expression with eval, compile-query with query, compile-stylesheet with transform (the sum of the
     * items' N), analyze-string (refused by its licence check), and send-mail when an SMTP host and port are given.
     */
    static void vendor(EnterpriseConfiguration config, String file, String smtpHost, String smtpPort, PrintStream out)
            throws XPathException {
        NodeInfo doc = load(config, file);
        List<NodeInfo> items = elementChildren(elementChildren(doc).get(0));
        QueryModule env = new QueryModule(config);
        env.setBaseURI(new File(file).toURI().toString());
        String n = null;
        String first = null;
        AxisIterator atts = items.get(0).iterateAxis(AxisInfo.ATTRIBUTE);
        for (NodeInfo att; (att = atts.next()) != null; ) {
            first = first == null ? att.getLocalPart() : first;
            n = n == null && att.getStringValue().matches("[0-9.]+") ? att.getLocalPart() : n;
        }
        String attName = n;
        Function byN = function(item -> new UntypedAtomicValue(attribute((NodeInfo) item, attName)));
        out.println("highest by text: " + show(config, vendorCall(config, env, doc, "highest", items)));
        out.println("highest by @" + n + ": " + show(config, vendorCall(config, env, doc, "highest", items, byN)));
        out.println("lowest by @" + n + ": " + show(config, vendorCall(config, env, doc, "lowest", items, byN)));
        out.println("leading while text < 10: " + show(config, vendorCall(config, env, doc, "leading", items,
                function(item -> BooleanValue.get(Double.parseDouble(item.getStringValue().trim()) < 10)))));
        out.println("sort by @" + n + ": " + show(config, vendorCall(config, env, doc, "sort", items, byN)));
        HashTrieMap index = (HashTrieMap) vendorCall(config, env, doc, "index", items, byN).itemAt(0);
        AtomicValue key = new UntypedAtomicValue(attribute(items.get(items.size() - 1), n));
        out.println("index by @" + n + ": " + index.size() + " keys; " + key + " -> " + show(config, new SequenceExtent(index.get(key).iterate())));
        HashTrieMap keyMap = (HashTrieMap) vendorCall(config, env, doc, "key-map", items, first).itemAt(0);
        key = new StringValue(attribute(items.get(0), first));
        out.println("key-map by @" + first + ": " + keyMap.size() + " keys; " + key + " -> " + show(config, new SequenceExtent(keyMap.get(key).iterate())));
        out.println("deep-equal(second, last): " + show(config, vendorCall(config, env, doc, "deep-equal",
                items.get(1), items.get(items.size() - 1), "w")));
        out.println("deep-equal(first, second): " + show(config, vendorCall(config, env, doc, "deep-equal",
                items.get(0), items.get(1), "w")));
        SequenceExtent parsed = vendorCall(config, env, doc, "parse", "<a x='1'><b>text</b></a>");
        out.println("parse and serialize: " + show(config, vendorCall(config, env, doc, "serialize", parsed, "xml")));
        out.println("parse-html: " + show(config, vendorCall(config, env, doc, "parse-html", "<p>Hello<br>world")));
        out.println("last-modified: " + show(config, vendorCall(config, env, doc, "last-modified", doc)));
        out.println("file:base-dir: " + show(config, vendorCall(config, env, doc, EXPathFileBaseDir.qName)));
        SequenceExtent concat = vendorCall(config, env, doc, "function", "concat", new IntegerValue(2));
        out.println("function(\"concat\", 2) called on (\"a\", \"b\"): " + show(config, new SequenceExtent(((Function) concat.itemAt(0))
                .call(null, new Sequence[]{new StringValue("a"), new StringValue("b")}).iterate())));
        Expression failing = config.getVendorFunctionLibrary().bind(new SymbolicName(158,
                new StructuredQName("", NamespaceConstant.SAXON, "parse"), 1), new Expression[]{new StringLiteral("<unclosed>")}, env);
        out.println("try(parse(\"<unclosed>\"), \"fallback\"): " + show(config, vendorCall(config, env, doc, "try", failing, "fallback")));
        out.println("evaluate: " + show(config, vendorCall(config, env, doc, "evaluate",
                "./" + elementChildren(doc).get(0).getLocalPart() + "/" + items.get(0).getLocalPart())));
        int[] calls = {0};
        Function counted = function(item -> {
            calls[0]++;
            return item;
        });
        Function memo = (Function) vendorCall(config, env, doc, "remember", counted).itemAt(0);
        for (NodeInfo item : items) {
            memo.call(null, new Sequence[]{new UntypedAtomicValue(attribute(item, n))});
        }
        out.println("remember: " + items.size() + " calls of the memo function, " + calls[0] + " of the function");
        for (Object[] mistake : new Object[][]{{new ContextItemExpression(), new IntegerValue(2)}, {"concat", new IntegerValue(1)}}) {
            try {
                vendorCall(config, env, doc, "function", mistake);
            } catch (XPathException e) {
                out.println("mistake: " + (e.getErrorCodeLocalPart() == null ? "" : e.getErrorCodeLocalPart() + ": ") + e.getMessage());
            }
        }
        String path = "<path " + n + "='" + attribute(items.get(0), n) + "'>@" + n + "</path>";
        out.println("evaluate-node(" + path + "): " + show(config, vendorCall(config, env, doc, "evaluate-node",
                elementChildren((NodeInfo) vendorCall(config, env, doc, "parse", path).itemAt(0)).get(0))));
        out.println("eval(expression(\"@" + first + "\"), first item): " + show(config, vendorCall(config, env, doc, "eval",
                vendorCall(config, env, doc, "expression", "@" + first), items.get(0))));
        SequenceExtent query = vendorCall(config, env, doc, "compile-query", "contains(., '1')");
        StringBuilder answers = new StringBuilder();
        for (NodeInfo item : items) {
            answers.append(" ").append(show(config, vendorCall(config, env, doc, "query", query, item)));
        }
        out.println("query(compile-query(\"contains(., '1')\"), each item):" + answers);
        SequenceExtent xslt = vendorCall(config, env, doc, "parse", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><sum><xsl:value-of select='sum(/*/*/@" + n + ")'/></sum></xsl:template></xsl:stylesheet>");
        out.println("transform(compile-stylesheet(sum of @" + n + "), document): " + show(config, vendorCall(config, env, doc, "transform",
                vendorCall(config, env, doc, "compile-stylesheet", xslt), doc)));
        try {
            vendorCall(config, env, doc, "analyze-string", "a1-b2", "[a-z][0-9]", byN, byN);
        } catch (LicenseException e) {
            out.println("analyze-string: refused: " + e.getMessage());
        }
        if (smtpHost != null) {
            out.println("send-mail to " + smtpHost + ":" + smtpPort + ": " + show(config, vendorCall(config, env, doc, "send-mail", smtpHost,
                    new IntegerValue(Long.parseLong(smtpPort)), "stock@localhost", "reader@localhost", file, serialize(config, doc))));
        }
    }

    private static String attribute(NodeInfo element, String name) {
        AxisIterator atts = element.iterateAxis(AxisInfo.ATTRIBUTE);
        for (NodeInfo att; (att = atts.next()) != null; ) {
            if (att.getLocalPart().equals(name)) {
                return att.getStringValue();
            }
        }
        return "";
    }

    /**
     * Read the pattern optimisation SETTINGS (name=value,name=value) and the job's precondition, rewrite and
     * index definitions, add the job's template rules to the mode that the configuration makes for them and to the
     * host's plain mode, and print the mode's class, then for each element the rule the mode selects and the rule that
     * next-match takes after it, with the plain search's rules beside them where the two differ; then the mode's
     * explanation, and the error of an index definition that lacks its index.value.
     */
    static void rules(EnterpriseConfiguration config, String xml, String settings, PrintStream out) throws Exception {
        PatternOptimizationEE.readPatternOptimization(config, attributes(settings));
        readDefinitions(config);
        SimpleMode mode = config.makeMode(Mode.UNNAMED_MODE_NAME, config.getDefaultXsltCompilerInfo());
        SimpleMode plain = new SimpleMode(Mode.UNNAMED_MODE_NAME);
        for (SimpleMode m : new SimpleMode[]{mode, plain}) {
            addTemplateRules(config, m);
            m.computeRankings();
            m.optimizeRules();
        }
        out.println(mode.getClass().getSimpleName());
        printRules(load(config, xml), mode, plain, new Controller(config).newXPathContext(), "", out);
        ExpressionPresenter explanation = new ExpressionPresenter(config);
        mode.explain(explanation);
        out.println("explain: " + explanation);
        try {
            PatternOptimizationEE.readPatternIndex(config, definition("pattern", "*[@type = $v]", "index.expr", "tokenize(@type)"));
        } catch (XPathException e) {
            out.println("an index definition without index.value: " + e.getMessage());
        }
    }

    /**
     * The definitions of the job's patternOptimization element, read as the host reads its children: the rules
     * comparing @type share the precondition that @type exists, and those comparing tokens of @class the comparison; a
     * contains() test of a whole token of @class (a DITA class) is rewritten into a comparison of the tokens; and rules
     * comparing @type are indexed under the tokens of @type.
     */
    static void readDefinitions(Configuration config) throws XPathException {
        PatternOptimizationEE.readPatternPrecondition(config, attributes("pattern=@type = $v,to=@type"));
        PatternOptimizationEE.readPatternPrecondition(config, definition("pattern", "tokenize(@class) = $t", "to", "tokenize(@class) = $t"));
        PatternOptimizationEE.readPatternRewrite(config, definition("pattern", "contains(@class, $s)",
                "when", "$s[. instance of xs:string and starts-with(., ' ') and ends-with(., ' ')]",
                "to", "tokenize(@class) = replace($s, '^\\s+|\\s+$', '')"));
        PatternOptimizationEE.readPatternIndex(config, definition("pattern", "*[@type = $v]", "index.expr", "tokenize(@type)", "index.value", "$v"));
    }

    /** The attributes of a definition element of the pattern optimisation, given as name, value, name, value... */
    static AttributesImpl definition(String... namesAndValues) {
        AttributesImpl atts = new AttributesImpl();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            atts.addAttribute("", namesAndValues[i], namesAndValues[i], "CDATA", namesAndValues[i + 1]);
        }
        return atts;
    }

    /** The attributes of a configuration element, written name=value,name=value. */
    static AttributesImpl attributes(String settings) {
        AttributesImpl atts = new AttributesImpl();
        for (String setting : settings.split(",")) {
            int eq = setting.indexOf('=');
            if (eq > 0) {
                atts.addAttribute("", setting.substring(0, eq), setting.substring(0, eq), "CDATA", setting.substring(eq + 1));
            }
        }
        return atts;
    }

    /**
     * The job's template rules, as the host compiles them, with their import precedence (1 imported, 2 importing)
     * and their default priority; the p rule's priority 0.5 is given, so that a p element with the class token
     * topic/p matches two rules of equal rank.
     */
    static void addTemplateRules(Configuration config, SimpleMode mode) {
        NamePool pool = config.getNamePool();
        mode.addRule(new NodeTestPattern(NodeKindTest.ELEMENT), new TemplateRule(), 1, 0, -0.5);
        mode.addRule(new AncestorQualifiedPattern(new PatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT), typeIs(pool, "e")),
                named(pool, "section"), AxisInfo.ANCESTOR), new TemplateRule(), 1, 0, 0.5);
        mode.addRule(named(pool, "note"), new TemplateRule(), 1, 0, 0);
        mode.addRule(named(pool, "note"), new TemplateRule(), 2, 0, 0);
        for (String type : new String[]{"a", "b", "c"}) {
            mode.addRule(new PatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT), typeIs(pool, type)),
                    new TemplateRule(), 2, 0, 0.5);
        }
        mode.addRule(new PatternWithPredicate(named(pool, "item"), typeIs(pool, "d")), new TemplateRule(), 2, 0, 0.5);
        mode.addRule(named(pool, "p"), new TemplateRule(), 2, 0, 0.5);
        mode.addRule(new PatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT), SystemFunction.makeCall("contains",
                null, attribute(pool, "class"), new StringLiteral(" topic/p "))), new TemplateRule(), 2, 0, 0.5);
    }

    private static Pattern named(NamePool pool, String name) {
        return new NodeTestPattern(new NameTest(Type.ELEMENT, "", name, pool));
    }

    private static Expression attribute(NamePool pool, String name) {
        return new AxisExpression(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", name, pool));
    }

    private static Expression typeIs(NamePool pool, String type) {
        return new GeneralComparison(attribute(pool, "type"), Token.EQUALS, new StringLiteral(type));
    }

    private static void printRules(NodeInfo node, SimpleMode mode, SimpleMode plain, XPathContextMajor context, String path,
                                   PrintStream out) throws XPathException {
        for (NodeInfo child : elementChildren(node)) {
            String here = path + "/" + child.getDisplayName();
            StringBuilder line = new StringBuilder(here);
            AxisIterator atts = child.iterateAxis(AxisInfo.ATTRIBUTE);
            for (NodeInfo att; (att = atts.next()) != null; ) {
                line.append(" ").append(att.getDisplayName()).append("=\"").append(att.getStringValue()).append("\"");
            }
            String rules = ruleAndNext(mode, child, context);
            String plainRules = ruleAndNext(plain, child, context);
            line.append(": ").append(rules);
            if (rules.equals(plainRules)) {
                out.println(line);
            } else {
                out.println(line + "  (plain search: " + plainRules + ")");
            }
            printRules(child, mode, plain, context, here, out);
        }
    }

    /** The rule that the mode selects for the node, then the rule that next-match takes after it. */
    private static String ruleAndNext(SimpleMode mode, NodeInfo node, XPathContextMajor context) throws XPathException {
        Rule rule = mode.getRule(node, context);
        Rule next = rule == null ? null : mode.getNextMatchRule(node, rule, context);
        return (rule == null ? "no rule" : rule.getPattern()) + ", next-match: " + (next == null ? "no rule" : next.getPattern());
    }

    /**
     * xsl:stream instructions as the host compiles them, each run on the file streamed
     * (the document never built as a whole): a copy of the document; for each child of the root element its name and
     * string value; the same with the values of an accumulator counting the tags read (declared streamable, named in
     * use-accumulators) before and after it; then the mistakes the code checks for, and the bodies again in pull mode
     */
    static void stream(EnterpriseConfiguration config, String file, PrintStream out) throws Exception {
        RetainedStaticContext rsc = new RetainedStaticContext(config, Configuration.XSLT);
        Accumulator tags = tagCounter();
        rsc.getPackageData().getAccumulatorRegistry().addAccumulator(tags);
        Expression copy = new CopyOf(new ContextItemExpression());
        Expression children = forEachChild(new ValueOf(name(), false, false), text(" "), new ValueOf(new ContextItemExpression(), false, false), text("\n"));
        Expression counted = forEachChild(new ValueOf(name(), false, false), text(": tags before "), accumulator(rsc, "before"),
                text(", text "), new ValueOf(new ContextItemExpression(), false, false), text(", after "), accumulator(rsc, "after"), text("\n"));
        Controller controller = new Controller(config);
        out.println("copy-of .:\n" + show(config, streamed(rsc, controller, file, copy, Collections.<Accumulator>emptyList(), false)));
        out.println("for each child of the root, its name and string value:\n"
                + show(config, streamed(rsc, controller, file, children, Collections.<Accumulator>emptyList(), false)));
        out.println("the same, with the tags read before and after it (use-accumulators=\"tags\"):\n"
                + show(config, streamed(rsc, controller, file, counted, Collections.singletonList(tags), false)));
        List<Item> copied = streamed(rsc, controller, file, copy, Collections.singletonList(tags), false);
        XPathContextMajor context = controller.newXPathContext();
        out.println("the accumulator on the nodes copied by copy-of .:");
        for (NodeInfo e : elementChildren(elementChildren((NodeInfo) copied.get(0)).get(0))) {
            context.setContextItem(e);
            out.println(e.getDisplayName() + ": tags before " + show(call(rsc, context, "accumulator-before", new StringValue("tags")))
                    + ", after " + show(call(rsc, context, "accumulator-after", new StringValue("tags"))));
        }
        Expression twice = new Block(new Expression[]{children, children.copy()});
        printError("a body that reads the children twice", out,
                o -> streamed(rsc, controller, file, twice, Collections.<Accumulator>emptyList(), false));
        EnterpriseConfiguration fallback = new EnterpriseConfiguration();
        fallback.setConfigurationProperty(EnterpriseConfiguration.STREAMING_FALLBACK, true);
        RetainedStaticContext fallbackContext = new RetainedStaticContext(fallback, Configuration.XSLT);
        out.println("the same body, with the streaming-fallback property set:\n" + show(fallback,
                streamed(fallbackContext, new Controller(fallback), file, twice.copy(), Collections.<Accumulator>emptyList(), false)));
        printError("accumulator-before() of an accumulator not in use-accumulators", out,
                o -> streamed(rsc, controller, file, counted.copy(), Collections.<Accumulator>emptyList(), false));
        streamConstructs(rsc, controller, file, out);
        out.println("pull mode (iterate), copy-of .:\n" + show(config, streamed(rsc, controller, file, copy.copy(),
                Collections.<Accumulator>emptyList(), true)));
        out.println("pull mode, the children with the tags read:\n" + show(config, streamed(rsc, controller, file, counted.copy(),
                Collections.singletonList(tags), true)));
    }

    /** A body for each family of constructs that has a streaming adjunct of its own, run on the file streamed. */
    static void streamConstructs(RetainedStaticContext rsc, Controller controller, String file, PrintStream out) throws Exception {
        Configuration config = rsc.getConfiguration();
        List<Item> snapshot = streamed(rsc, controller, file, onRoot(SystemFunction.makeCall("snapshot", rsc, step(config, "item"))),
                Collections.<Accumulator>emptyList(), false);
        out.println("snapshot(item) of the root element, from its root: "
                + (snapshot.isEmpty() ? "" : serialize(config, ((NodeInfo) snapshot.get(0)).getRoot())));
        Expression group = new ValueOf(computed(c -> {
            StringBuilder names = new StringBuilder("[");
            SequenceIterator members = c.getCurrentGroupIterator().getCurrentGroup().iterate();
            for (Item member; (member = members.next()) != null; ) {
                names.append(names.length() == 1 ? "" : " ").append(((NodeInfo) member).getDisplayName());
            }
            return new StringValue(names.append("] "));
        }), false, false);
        Expression nameLength = computed(c -> new IntegerValue(((NodeInfo) c.getContextItem()).getDisplayName().length()));
        out.println("for-each-group of the children of the root element, group-adjacent by the length of the name: " + show(config,
                streamed(rsc, controller, file, onRoot(new ForEachGroup(child(), group, ForEachGroup.GROUP_ADJACENT, nameLength)),
                Collections.<Accumulator>emptyList(), false)));
        out.println("the same, group-starting-with customer: " + show(config, streamed(rsc, controller, file, onRoot(new ForEachGroup(
                child(), group, ForEachGroup.GROUP_STARTING, named(config.getNamePool(), "customer"))), Collections.<Accumulator>emptyList(), false)));
        out.println("the same, group-ending-with item: " + show(config, streamed(rsc, controller, file, onRoot(new ForEachGroup(
                child(), group, ForEachGroup.GROUP_ENDING, named(config.getNamePool(), "item"))), Collections.<Accumulator>emptyList(), false)));
        out.println("the same, copy-of . (the first of each group, read from the stream): " + show(config, streamed(rsc, controller, file,
                onRoot(new ForEachGroup(child(), new CopyOf(new ContextItemExpression()), ForEachGroup.GROUP_ENDING,
                named(config.getNamePool(), "item"))), Collections.<Accumulator>emptyList(), false)));
        Expression traced = onRoot(new ForEach(SystemFunction.makeCall("trace", rsc, child(), new StringLiteral("child")),
                new Block(new Expression[]{new ValueOf(name(), false, false), text(" ")})));
        out.println("trace(*, 'child') of the root element, each name (the trace on the standard error stream): "
                + show(config, streamed(rsc, controller, file, traced, Collections.<Accumulator>emptyList(), false)));
        Expression sorted = onRoot(new SortExpression(new CopyOf(child()), new SortKeyDefinitionList(new SortKeyDefinition(name()))));
        out.println("copy-of(*) of the root element, sorted by name:\n"
                + show(config, streamed(rsc, controller, file, sorted, Collections.<Accumulator>emptyList(), false)));
        Expression fork = onRoot(new Fork(new Expression[]{new ForEach(child(), new Block(new Expression[]{new ValueOf(name(), false, false),
                text(" ")})), new CopyOf(step(config, "item"))}));
        out.println("fork: for-each * (its name), copy-of item, on the root element: "
                + show(config, streamed(rsc, controller, file, fork, Collections.<Accumulator>emptyList(), false)));
        printError("a fork whose two branches both return streamed nodes", out, o -> streamed(rsc, controller, file,
                onRoot(new Fork(new Expression[]{child(), step(config, "item")})), Collections.<Accumulator>emptyList(), false));
        UserFunctionParameter total = new UserFunctionParameter(new StructuredQName("", "", "total"), SequenceType.ANY_SEQUENCE);
        Expression runningTotal = computed(c -> new IntegerValue(((IntegerValue) c.evaluateLocalVariable(total).head()).longValue()
                + ((NodeInfo) c.getContextItem()).getDisplayName().length()));
        Expression iterate = onRoot(new IterateInstr(child(), new LocalBinding[]{total}, new Block(new Expression[]{
                Literal.makeLiteral(new IntegerValue(0))}), new Block(new Expression[]{new ValueOf(name(), false, false), text(" "),
                new ValueOf(runningTotal, false, false), text(", ")}), new Block(new Expression[]{runningTotal}),
                new Block(new Expression[]{text("total "), new ValueOf(new LocalVariableReference(total), false, false)})));
        out.println("iterate over *, the running total of the lengths of the names, on the root element: "
                + show(config, streamed(rsc, controller, file, iterate, Collections.<Accumulator>emptyList(), false)));
        for (String no : new String[]{"12", "13"}) {
            Expression choose = onRoot(new Choose(new Expression[]{new GeneralComparison(attribute(config.getNamePool(), "no"),
                    Token.EQUALS, new StringLiteral(no)), Literal.makeLiteral(BooleanValue.TRUE)},
                    new Expression[]{new CopyOf(step(config, "item")), text("otherwise: no " + no)}));
            out.println("choose: when @no = '" + no + "' copy-of item, on the root element: "
                    + show(config, streamed(rsc, controller, file, choose, Collections.<Accumulator>emptyList(), false)));
        }
        NamePool pool = config.getNamePool();
        SimpleMode mode = streamableMode(config, named(pool, "item"), 1, 0.0, new Block(new Expression[]{text("[item, next-match: "),
                new NextMatch(), text("]")}), named(pool, "item"), 1, -1.0, new ValueOf(new ContextItemExpression(), false, false),
                named(pool, "customer"), 1, 0.0, new Block(new Expression[]{text("[customer:"), new ForEach(child(),
                new ValueOf(name(), false, false)), text("]")}), named(pool, "note"), 1, 0.0, new ValueOf(new ContextItemExpression(), false, false),
                named(pool, "note"), 2, 0.0, new Block(new Expression[]{text("[note, apply-imports: "), new ApplyImports(), text("]")}));
        mode.setBuiltInRuleSet(new RuleSetWithWarnings(mode.getBuiltInRuleSet()));
        out.println("apply-templates to * in a streamable mode (rules for item, customer and note, the built-in rules for the rest,"
                + " with warnings on the standard error stream): "
                + show(config, streamed(rsc, controller, file, new ApplyTemplates(child(), mode), Collections.<Accumulator>emptyList(), false)));
        TemplateRule twice = new TemplateRule();
        twice.setBody(new Block(new Expression[]{new CopyOf(child()), new CopyOf(child())}));
        printError("a template rule that reads the children twice, in a streamable mode", out,
                o -> streamableMode(config, named(pool, "customer"), 1, 0.0, twice.getBody()));
        List<String> reasons = new ArrayList<String>();
        twice.isActuallyStreamable(true, reasons);
        out.println("  the analysis: " + reasons);
        out.println("copy (of the root element) with copy-of item inside: " + show(config, streamed(rsc, controller, file,
                onRoot(new Copy(new CopyOf(step(config, "item")))), Collections.<Accumulator>emptyList(), false)));
        out.println("an element names (on the root element) with for-each * (its name) inside: " + show(config, streamed(rsc,
                controller, file, onRoot(new FixedElement(new NoNamespaceName("names"), new ForEach(child(), new Block(new Expression[]{
                new ValueOf(name(), false, false), text(" ")})))), Collections.<Accumulator>emptyList(), false)));
        for (String name : new String[]{"item", "price"}) {
            out.println("where-populated around an element found with copy-of " + name + " inside (on the root element): " + show(config,
                    streamed(rsc, controller, file, onRoot(new WherePopulated(new FixedElement(new NoNamespaceName("found"),
                    new CopyOf(step(config, name))))), Collections.<Accumulator>emptyList(), false)));
        }
        List<Item> merged = streamed(rsc, controller, file, onRoot(new CopyOf(new AdjacentTextNodeMerger(new AxisExpression(AxisInfo.DESCENDANT,
                NodeKindTest.makeNodeKindTest(Type.TEXT))))), Collections.<Accumulator>emptyList(), false);
        out.println("copy-of the text nodes of the root element, adjacent ones merged: " + merged.size() + " text node, " + show(config, merged));
        File second = new File(System.getProperty("java.io.tmpdir"), "stream-result-document.xml");
        streamed(rsc, controller, file, onRoot(new ResultDocument(new StringLiteral(second.toURI().toString()), new CopyOf(step(config, "item")))),
                Collections.<Accumulator>emptyList(), false);
        out.println("result-document with copy-of item (on the root element), the second file written: "
                + new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
        Expression map = onRoot(new IntegratedFunctionCall(null, new NewMap(), new Expression[]{new Block(new Expression[]{
                mapEntry("children", SystemFunction.makeCall("count", rsc, child())),
                mapEntry("texts", SystemFunction.makeCall("count", rsc, new AxisExpression(AxisInfo.DESCENDANT, NodeKindTest.makeNodeKindTest(Type.TEXT))))})}));
        List<String> entries = new ArrayList<String>();
        for (KeyValuePair pair : (MapItem) streamed(rsc, controller, file, map, Collections.<Accumulator>emptyList(), false).get(0)) {
            entries.add(pair.key.getStringValue() + ": " + pair.value.head().getStringValue());
        }
        Collections.sort(entries);
        out.println("map { children: count(*), texts: count(descendant::text()) } on the root element, its entries: " + entries);
        LetExpression let = new LetExpression(new StructuredQName("", "", "c"), child());
        let.setSlotNumber(STREAM_FRAME.allocateSlotNumber(let));
        let.setAction(new ForEach(new LocalVariableReference(let), new Block(new Expression[]{new ValueOf(name(), false, false), text(" ")})));
        out.println("let $c := * return for-each $c (its name), on the root element: "
                + show(config, streamed(rsc, controller, file, onRoot(let), Collections.<Accumulator>emptyList(), false)));
        streamPaths(rsc, controller, file, out);
    }

    /** The built-in rules that xsl:mode on-no-match selects, run by apply-templates in a mode declared streamable. */
    static void streamPaths(RetainedStaticContext rsc, Controller controller, String file, PrintStream out) throws Exception {
        Configuration config = rsc.getConfiguration();
        NamePool pool = config.getNamePool();
        for (BuiltInRuleSet rules : new BuiltInRuleSet[]{new ShallowCopyRuleSet(), new DeepCopyRuleSet(), new DeepSkipRuleSet(), new FailRuleSet()}) {
            SimpleMode mode = streamableMode(config, named(pool, "item"), 1, 0.0, text("[item]"), named(pool, "name"), 1, 0.0, text("[name]"));
            mode.setBuiltInRuleSet(rules);
            String what = "apply-templates to * of the root element (rules for item and name), streamable mode, on-no-match " + rules.getClass().getSimpleName();
            printError(what, out, o -> o.println(what + ": " + show(config, streamed(rsc, controller, file, onRoot(new ApplyTemplates(child(), mode)),
                    Collections.<Accumulator>emptyList(), false))));
        }
        SimpleMode failing = streamableMode(config, new NodeTestPattern(NodeKindTest.ELEMENT), 1, 0.0, new ValueOf(name(), false, false));
        failing.setBuiltInRuleSet(new FailRuleSet());
        TryCatch tryCatch = new TryCatch(new ApplyTemplates(new AxisExpression(AxisInfo.CHILD, AnyNodeTest.getInstance()), failing));
        tryCatch.addCatchExpression(NodeKindTest.ELEMENT, text("caught"));
        out.println("for-each * of the root element: try (apply-templates to node() in a streamable mode, on-no-match fail, a rule"
                + " for * writing its name) catch (caught): " + show(config, streamed(rsc, controller, file, onRoot(new ForEach(child(),
                new Block(new Expression[]{tryCatch, text(" ")}))), Collections.<Accumulator>emptyList(), false)));
        for (String function : new String[]{"boolean", "exists"}) {
            out.println(function + "(item) on the root element: " + show(config, streamed(rsc, controller, file,
                    onRoot(SystemFunction.makeCall(function, rsc, step(config, "item"))), Collections.<Accumulator>emptyList(), false)));
        }
        for (boolean some : new boolean[]{true, false}) {
            QuantifiedExpression quantified = new QuantifiedExpression(some ? QuantifiedExpression.SOME : 33, new StructuredQName("", "", "c"),
                    child(), Literal.makeEmptySequence());
            Expression test = some ? new AxisExpression(AxisInfo.SELF, new NameTest(Type.ELEMENT, "", "note", pool))
                    : new AxisExpression(AxisInfo.ATTRIBUTE, NodeKindTest.makeNodeKindTest(Type.ATTRIBUTE));
            Expression path = new SlashExpression(new LocalVariableReference(quantified), test);
            quantified.setAction(some ? path : SystemFunction.makeCall("empty", rsc, path));
            out.println((some ? "some $c in * satisfies $c/self::note" : "every $c in * satisfies empty($c/@*)") + ", on the root element: "
                    + show(config, streamed(rsc, controller, file, onRoot(quantified), Collections.<Accumulator>emptyList(), false)));
        }
        ForExpression copies = new ForExpression(new StructuredQName("", "", "c"), child(), Literal.makeEmptySequence());
        copies.setAction(new CopyOf(new LocalVariableReference(copies)));
        out.println("for $c in * return copy-of($c), on the root element: "
                + show(config, streamed(rsc, controller, file, onRoot(copies), Collections.<Accumulator>emptyList(), false)));
        ForExpression refused = new ForExpression(new StructuredQName("", "", "c"), child(), Literal.makeEmptySequence());
        refused.setAction(new ForEach(step(config, "item"), new CopyOf(new LocalVariableReference(refused))));
        printError("for $c in * return item ! copy-of($c), on the root element (not rewritten)", out, o -> o.println(
                show(config, streamed(rsc, controller, file, onRoot(refused), Collections.<Accumulator>emptyList(), false))));
        SimpleMode named = streamableMode(config, named(pool, "name"), 1, 0.0, text("[name]"));
        out.println("apply-templates to copy-of(*) (a rule for name, the built-in rules for the rest), on the root element: "
                + show(config, streamed(rsc, controller, file, onRoot(new ApplyTemplates(new CopyOf(child()), named)),
                Collections.<Accumulator>emptyList(), false)));
        for (Expression otherwise : new Expression[]{step(config, "note"), Literal.makeEmptySequence()}) {
            String no = otherwise instanceof Literal ? "12" : "13";
            Expression choose = new Choose(new Expression[]{new GeneralComparison(attribute(pool, "no"), Token.EQUALS, new StringLiteral(no)),
                    Literal.makeLiteral(BooleanValue.TRUE)}, new Expression[]{step(config, "item"), otherwise});
            out.println("apply-templates to (if (@no = '" + no + "') then item else " + (otherwise instanceof Literal ? "()" : "note")
                    + ") in that mode, on the root element: " + show(config, streamed(rsc, controller, file,
                    onRoot(new ApplyTemplates(choose, named)), Collections.<Accumulator>emptyList(), false)));
        }
        Expression names = new ValueOf(computed(c -> {
            StringBuilder group = new StringBuilder("[");
            SequenceIterator members = c.getCurrentGroupIterator().getCurrentGroup().iterate();
            for (Item member; (member = members.next()) != null; ) {
                group.append(group.length() == 1 ? "" : " ").append(((NodeInfo) member).getDisplayName());
            }
            return new StringValue(group.append("] "));
        }), false, false);
        out.println("for-each-group of copy-of(*) of the root element, group-starting-with customer: " + show(config, streamed(rsc, controller,
                file, onRoot(new ForEachGroup(new CopyOf(child()), names, ForEachGroup.GROUP_STARTING, named(pool, "customer"))),
                Collections.<Accumulator>emptyList(), false)));
        out.println("copy-of (where-populated: descendant::text()) on the root element: " + show(config, streamed(rsc, controller, file,
                onRoot(new CopyOf(new WherePopulated(new AxisExpression(AxisInfo.DESCENDANT, NodeKindTest.makeNodeKindTest(Type.TEXT))))),
                Collections.<Accumulator>emptyList(), false)));
        Expression entries = new ForEach(child(), new IntegratedFunctionCall(MapEntry.FUNCTION_NAME, new MapEntry(), new Expression[]{
                computed(c -> new StringValue(((NodeInfo) c.getContextItem()).getDisplayName() + " " + c.getCurrentIterator().position())),
                SystemFunction.makeCall("count", rsc, child())}));
        List<String> counts = new ArrayList<String>();
        for (KeyValuePair pair : (MapItem) streamed(rsc, controller, file, onRoot(new IntegratedFunctionCall(null, new NewMap(),
                new Expression[]{entries})), Collections.<Accumulator>emptyList(), false).get(0)) {
            counts.add(pair.key.getStringValue() + ": " + pair.value.head().getStringValue());
        }
        Collections.sort(counts);
        out.println("map { for-each * (an entry: its name and position, count(*)) } on the root element, its entries: " + counts);
    }

    /**
     * A mode declared streamable, as the host compiles it, with a template rule for each pattern, import precedence (1
     * imported, 2 importing), priority and body given.
     */
    private static SimpleMode streamableMode(Configuration config, Object... rules) throws XPathException {
        SimpleMode mode = config.makeMode(new StructuredQName("", "", "streamed"), config.getDefaultXsltCompilerInfo());
        mode.setStreamable(true);
        for (int i = 0; i < rules.length; i += 4) {
            TemplateRule rule = new TemplateRule();
            rule.setBody((Expression) rules[i + 3]);
            rule.setDeclaredStreamable(true);
            mode.addRule((Pattern) rules[i], rule, (Integer) rules[i + 1], 1, (Double) rules[i + 2]);
        }
        mode.computeRankings();
        return mode;
    }

    /** xsl:map-entry: map:entry with the key and value */
    private static Expression mapEntry(String key, Expression value) {
        return new IntegratedFunctionCall(MapEntry.FUNCTION_NAME, new MapEntry(), new Expression[]{new StringLiteral(key), value});
    }

    /** for-each select="*": the body, with the root element as context item */
    private static Expression onRoot(Expression body) {
        return new ForEach(child(), body);
    }

    private static Expression child() {
        return new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT);
    }

    /** The stack frame of the template holding the xsl:stream instructions: the slots of their local variables. */
    private static final SlotManager STREAM_FRAME = new SlotManager();

    /** The xsl:stream instruction with the body, compiled (type-checked, then optimized: analysed and inverted) and run. */
    static List<Item> streamed(RetainedStaticContext rsc, Controller controller, String file, Expression body,
                               List<Accumulator> accumulators, boolean pull) throws XPathException {
        StreamInstr instr = new StreamInstr(new StringLiteral(file), body, Validation.STRIP, null, accumulators);
        instr.setRetainedStaticContext(rsc);
        Expression exp = instr.typeCheck(new ExpressionVisitor(), ContextItemStaticInfo.DEFAULT)
                .optimize(new ExpressionVisitor(), ContextItemStaticInfo.DEFAULT);
        XPathContextMajor context = controller.newXPathContext();
        context.openStackFrame(STREAM_FRAME);
        List<Item> items = new ArrayList<Item>();
        if (pull) {
            SequenceIterator iter = exp.iterate(context);
            for (Item item; (item = iter.next()) != null; ) {
                items.add(item);
            }
        } else {
            SequenceOutputter output = new SequenceOutputter(controller.makePipelineConfiguration());
            context.setReceiver(output);
            exp.process(context);
            SequenceIterator iter = output.getSequence().iterate();
            for (Item item; (item = iter.next()) != null; ) {
                items.add(item);
            }
        }
        return items;
    }

    /** for-each select="*": for-each select="*": the body, a sequence of instructions */
    private static Expression forEachChild(Expression... body) {
        return new ForEach(new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT),
                new ForEach(new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT), new Block(body)));
    }

    private static Expression text(String text) {
        return new ValueOf(new StringLiteral(text), false, false);
    }

    /** name(): the name of the context node, as the host's function would give it */
    private static Expression name() {
        return computed(c -> new StringValue(((NodeInfo) c.getContextItem()).getDisplayName()));
    }

    private static Expression accumulator(RetainedStaticContext rsc, String phase) throws XPathException {
        return new ValueOf(SystemFunction.makeCall("accumulator-" + phase, rsc, new StringLiteral("tags")), false, false);
    }

    /** An accumulator declared streamable that counts the tags read: 0, then $value + 1 at the start and end of each element. */
    static Accumulator tagCounter() {
        UserFunctionParameter value = new UserFunctionParameter(new StructuredQName("", "", "value"), SequenceType.ANY_SEQUENCE);
        Accumulator tags = new Accumulator(new StructuredQName("", "", "tags"), Literal.makeLiteral(new IntegerValue(0)), true);
        Expression plusOne = computed(c -> new IntegerValue(((IntegerValue) c.evaluateLocalVariable(value).head()).longValue() + 1));
        tags.addRule(new AccumulatorRule(NodeKindTest.ELEMENT, 0, false, value, plusOne));
        tags.addRule(new AccumulatorRule(NodeKindTest.ELEMENT, 0, true, value, plusOne));
        return tags;
    }

    /** The items one after another: documents and elements serialized, other items as their string values. */
    private static String show(Configuration config, List<Item> items) throws XPathException {
        StringBuilder sb = new StringBuilder();
        for (Item item : items) {
            boolean tree = item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() != Type.TEXT;
            sb.append(tree ? serialize(config, (NodeInfo) item) : item.getStringValue());
        }
        return sb.toString().replaceAll("\\n$", "");
    }

    /**
     * The path map of a query that reads the elements NAME below the document element and their text (for each
     * of them, concat('[', ., ']')), as the host compiles it; the file parsed through the configuration's document
     * projector for that map, the projected document printed, then the query's result on it and on the full document;
     * then the same for the query that returns the NAME elements whole
     */
    static void project(EnterpriseConfiguration config, String file, String name, PrintStream out) throws XPathException {
        Expression names = new SlashExpression(new SlashExpression(new RootExpression(), new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT)),
                new AxisExpression(AxisInfo.DESCENDANT, new NameTest(Type.ELEMENT, "", name, config.getNamePool())));
        Expression query = new ForEach(names, SystemFunction.makeCall("concat", new RetainedStaticContext(config, Configuration.XQUERY),
                new StringLiteral("["), new ContextItemExpression(), new StringLiteral("]")));
        NodeInfo projected = projected(config, file, new PathMap(query));
        out.println("projected document:\n" + serialize(config, projected));
        out.println("the query on the projected document: " + evaluate(config, query, projected));
        out.println("the query on the full document: " + evaluate(config, query.copy(), load(config, file)));
        // the same elements returned whole: each keeps its attributes, comments and processing instructions
        NodeInfo whole = projected(config, file, new PathMap(names.copy()));
        out.println("projected document for the elements returned whole:\n" + serialize(config, whole));
        out.println("the elements on the projected document: " + evaluate(config, names.copy(), whole));
        out.println("the elements on the full document: " + evaluate(config, names.copy(), load(config, file)));
    }

    /** The file parsed through the configuration's document projector for the paths from the context document. */
    static NodeInfo projected(Configuration config, String file, PathMap map) throws XPathException {
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        builder.setSystemId(new File(file).toURI().toString());
        ProxyReceiver projector = config.makeDocumentProjector(map.getContextDocumentRoot(), builder);
        projector.setPipelineConfiguration(builder.getPipelineConfiguration());
        projector.setSystemId(new File(file).toURI().toString());
        Sender.send(new StreamSource(new File(file)), projector, new ParseOptions());
        return builder.getCurrentRoot();
    }

    /** The elements of the document, in document order. */
    private static List<NodeInfo> elements(NodeInfo node) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        for (NodeInfo e : elementChildren(node)) {
            list.add(e);
            list.addAll(elements(e));
        }
        return list;
    }

    /** The expression compiled to byte code by the configuration's compiler service. */
    private static Expression compiled(EnterpriseConfiguration config, Expression exp) {
        exp.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XSLT));
        config.setConfigurationProperty(EnterpriseConfiguration.GENERATE_BYTE_CODE, true);
        return config.getCompilerService().compileToByteCode(exp);
    }

    /**
     * A switch on the name of each element, made as the package loader makes one: a case for each name of the
     * elements below the root element, the default for the others. Each element's branch, interpreted and through
     * the switch's byte code.
     */
    static void switchOnName(EnterpriseConfiguration config, String file, PrintStream out) throws XPathException {
        List<NodeInfo> elements = elements(load(config, file));
        SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
        info.collation = CodepointCollator.getInstance();
        info.commonlhs = name();
        info.defaultAction = new StringLiteral("the default");
        for (NodeInfo e : elements.subList(1, elements.size())) {
            info.values.add(new StringValue(e.getDisplayName()));
            info.actions.add(new StringLiteral("the case " + e.getDisplayName()));
        }
        info.makeIndex();
        SwitchExpression exp = new SwitchExpression(info);
        Expression compiled = compiled(config, exp);
        for (NodeInfo e : elements) {
            out.println(e.getDisplayName() + ": " + results(config, exp, e, "") + "; byte code: " + results(config, compiled, e, ""));
        }
    }

    /**
     * The elements that have an attribute equal to the value, found by an IndexedLookupExpression (the index of
     * let $a := @*!string() over its items, looked up for the value), interpreted and through its byte code, and by a
     * scan ($a = value); then a lookup of an integer among the strings, which cannot be compared.
     */
    static void lookup(EnterpriseConfiguration config, String file, String value, PrintStream out) throws XPathException {
        List<NodeInfo> elements = elements(load(config, file));
        Expression lookup = attributeLookup(new StringLiteral(value), true);
        Expression compiled = compiled(config, lookup);
        Expression scan = attributeLookup(new StringLiteral(value), false);
        out.println("index:     " + found(config, elements, lookup));
        out.println("byte code: " + found(config, elements, compiled));
        out.println("scan:      " + found(config, elements, scan));
        for (NodeInfo e : elements) {
            if (e.iterateAxis(AxisInfo.ATTRIBUTE).next() != null) {
                out.println("the integer 1 looked up in " + e.getDisplayName() + ": "
                        + results(config, attributeLookup(Literal.makeLiteral(new IntegerValue(1)), true), e, ""));
                break;
            }
        }
    }

    /** let $a := @*!string() return $a = value, as an IndexedLookupExpression or as a general comparison */
    private static Expression attributeLookup(Expression value, boolean indexed) {
        LetExpression let = new LetExpression(new StructuredQName("", "", "a"), computed(c -> {
            List<Item> strings = new ArrayList<Item>();
            AxisIterator atts = ((NodeInfo) c.getContextItem()).iterateAxis(AxisInfo.ATTRIBUTE);
            for (NodeInfo att; (att = atts.next()) != null; ) {
                strings.add(new StringValue(att.getStringValue()));
            }
            return new SequenceExtent(strings);
        }));
        LocalVariableReference a = new LocalVariableReference(let);
        let.setAction(indexed ? new IndexedLookupExpression(a, value, CodepointCollatingComparer.getInstance())
                : new GeneralComparison(a, Token.EQUALS, value));
        return let;
    }

    private static String found(Configuration config, List<NodeInfo> elements, Expression test) throws XPathException {
        StringBuilder sb = new StringBuilder();
        for (NodeInfo e : elements) {
            if (results(config, test, e, "").equals("true")) {
                sb.append(sb.length() == 0 ? "" : " ").append(serialize(config, e));
            }
        }
        return sb.toString();
    }

    /**
     * A for-each over the elements of the document on 4 threads (a threads attribute of "4"), giving each element's name
     * and the length of its string value, in the order of the input; pushed, iterated, and through its byte code.
     */
    static void threads(EnterpriseConfiguration config, String file, PrintStream out) throws Exception {
        NodeInfo doc = load(config, file);
        Expression nameAndLength = computed(c -> new StringValue(((NodeInfo) c.getContextItem()).getDisplayName() + ":"
                + ((NodeInfo) c.getContextItem()).getStringValue().length()));
        MultithreadedForEach forEach = new MultithreadedForEach(computed(c -> new SequenceExtent(elements((NodeInfo) c.getContextItem()))),
                nameAndLength, false, new StringLiteral("4"));
        Controller controller = new Controller(config);
        XPathContextMajor context = controller.newXPathContext();
        context.setContextItem(doc);
        SequenceOutputter output = new SequenceOutputter(controller.makePipelineConfiguration());
        context.setReceiver(output);
        forEach.process(context);
        out.println("pushed:    " + show(output.getSequence()));
        out.println("iterated:  " + results(config, forEach, doc, ""));
        out.println("byte code: " + results(config, compiled(config, forEach), doc, ""));
        resultDocuments(config, doc, out);
    }

    /**
     * Result documents written on the pool of the configuration's thread manager (4 threads), one for each child
     * of the root element (N-NAME.xml, a copy of it), as xsl:result-document hands them on; the transformation waits
     * for them. Then the same with the last one's href in a folder that does not exist: its failure is the
     * transformation's error.
     */
    static void resultDocuments(EnterpriseConfiguration config, NodeInfo doc, PrintStream out) throws Exception {
        File dir = Files.createTempDirectory("results").toFile();
        List<NodeInfo> children = elementChildren(elementChildren(doc).get(0));
        config.setConfigurationProperty(EnterpriseConfiguration.RESULT_DOCUMENT_THREADS, "4");
        for (boolean failing : new boolean[]{false, true}) {
            ThreadManagerEE manager = config.makeThreadManager();
            List<File> hrefs = new ArrayList<File>();
            for (NodeInfo e : children) {
                boolean missing = failing && hrefs.size() == children.size() - 1;
                File href = new File(missing ? new File(dir, "missing") : dir, (hrefs.size() + 1) + "-" + e.getDisplayName() + ".xml");
                hrefs.add(href);
                manager.getCompletionService().submit(() -> {
                    try {
                        Files.write(href.toPath(), serialize(config, e).getBytes(StandardCharsets.UTF_8));
                        return new Outcome<Boolean>(true);
                    } catch (IOException | XPathException err) {
                        return new Outcome<Boolean>(err);
                    }
                });
            }
            try {
                manager.waitForChildThreads();
                for (File href : hrefs) {
                    out.println("result document " + href.getName() + ": " + new String(Files.readAllBytes(href.toPath()), StandardCharsets.UTF_8));
                }
            } catch (XPathException err) {
                manager.getExecutorService().awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
                out.println("with the last href in a missing folder, the transformation's error: "
                        + err.getMessage().replace(dir.getPath(), "RESULTS"));
            }
        }
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * A package whose global variables hold a switch on the value of each child of the root element, an indexed
     * lookup and an indexed filter (with an EE general comparison) of the last child's value among the children, and
     * a stream of the file, copied; exported and loaded again by the configuration's package loader, each variable
     * evaluated (the root element the context item) before and after. The export stays behind its licence check:
     * the export is made by the code just behind it.
     */
    static void exportAndLoad(EnterpriseConfiguration config, String file, PrintStream out) throws Exception {
        NodeInfo root = elementChildren(load(config, file)).get(0);
        List<NodeInfo> children = elementChildren(root);
        StringLiteral last = new StringLiteral(children.get(children.size() - 1).getStringValue());
        SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
        info.collation = CodepointCollator.getInstance();
        info.commonlhs = new Atomizer(new ContextItemExpression());
        info.defaultAction = new StringLiteral("other");
        info.values.add(new StringValue(children.get(0).getStringValue()));
        info.actions.add(new StringLiteral("first"));
        info.makeIndex();
        LetExpression lookup = new LetExpression(new StructuredQName("", "", "a"), new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT));
        lookup.setAction(new IndexedLookupExpression(new LocalVariableReference(lookup), last, CodepointCollatingComparer.getInstance()));
        LetExpression filter = new LetExpression(new StructuredQName("", "", "a"), new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT));
        filter.setAction(new IndexedFilterExpression(new LocalVariableReference(filter),
                new GeneralComparisonEE(new Atomizer(new ContextItemExpression()), Token.EQUALS, last.copy()), true));
        StreamInstr stream = new StreamInstr(new StringLiteral(file), new CopyOf(new ContextItemExpression()), Validation.STRIP, null,
                Collections.<Accumulator>emptyList());
        StylesheetPackageEE pack = config.makeStylesheetPackage();
        pack.setPackageName("http://example.com/package");
        Expression[] selects = {new ForEach(new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT), new SwitchExpression(info)),
                lookup, filter, stream};
        String[] names = {"switch", "lookup", "filter", "stream"};
        RetainedStaticContext rsc = new RetainedStaticContext(config, Configuration.XSLT);
        rsc.setPackageData(pack);
        for (int i = 0; i < selects.length; i++) {
            selects[i].setRetainedStaticContext(rsc);
            pack.addGlobalVariable(new GlobalVariable(new StructuredQName("", "", names[i]), selects[i]));
        }
        stream.prepareForStreaming(pack);
        printVariables(config, pack, root, out);
        try {
            pack.export(new ExpressionPresenter());
        } catch (XPathException e) {
            out.println("export: refused: " + e.getMessage());
        }
        String exported = exportBehindCheck(pack);
        out.println("exported just behind the check:\n" + exported);
        StylesheetPackage loaded = config.makePackageLoader().loadPackage(new StreamSource(new StringReader(exported)));
        out.println("loaded again (" + loaded.getClass().getSimpleName() + "):");
        printVariables(config, loaded, root, out);
        out.println("the loaded package exported again: " + (exportBehindCheck(loaded).equals(exported) ? "the same" : "different"));
    }

    /** What StylesheetPackageEE.export writes just behind its licence check: the same calls. */
    private static String exportBehindCheck(StylesheetPackage pack) throws Exception {
        ExpressionPresenter presenter = new ExpressionPresenter();
        presenter.setDefaultNamespace("http://ns.welromex.com/xslt/export");
        Method export = StylesheetPackageEE.class.getDeclaredMethod("export", ExpressionPresenter.class, boolean.class, Map.class);
        export.setAccessible(true);
        export.invoke(pack, presenter, true, new HashMap<Component, Integer>());
        presenter.close();
        return presenter.toString();
    }

    private static void printVariables(Configuration config, StylesheetPackage pack, NodeInfo root, PrintStream out) {
        for (Component c : pack.getComponentIndex().values()) {
            GlobalVariable v = (GlobalVariable) c.getCode();
            out.println("  $" + v.getVariableQName().getLocalPart() + ": " + results(config, v.getSelectExpression(), root, ""));
        }
    }

    /**
     * A stylesheet read into the style tree through the configuration's style node factory, as the host's
     * stylesheet builder does; for each element that the factory made, its class, and its attribute checks and
     * validation run, with the static error they report; xsl:stream is compiled into a StreamInstr and run.
     */
    static void stylesheet(EnterpriseConfiguration config, String xsl, PrintStream out) throws Exception {
        Compilation compilation = new Compilation(config, 30);
        StyleNodeFactory factory = config.makeStyleNodeFactory(compilation);
        LinkedTreeBuilder builder = new LinkedTreeBuilder(config.makePipelineConfiguration());
        builder.setNodeFactory(factory);
        Sender.send(new StreamSource(new File(xsl)), builder, new ParseOptions());
        XSLPackage top = (XSLPackage) elementChildren(builder.getCurrentRoot()).get(0);
        out.println(factory.getClass().getSimpleName() + " made the principal module " + factory.newPrincipalModule(top).getClass()
                .getSimpleName() + " and the accumulator registry " + ((StyleNodeFactoryEE) factory).makeAccumulatorManager().getClass().getSimpleName());
        for (NodeInfo e : elements(top)) {
            if (e instanceof StyleElement) {
                StyleElement se = (StyleElement) e;
                out.print(e.getDisplayName() + ": " + e.getClass().getSimpleName());
                try {
                    se.prepareAttributes();
                    se.validate();
                    Expression instr = se.compile(compilation);
                    if (instr != null) {
                        Controller controller = new Controller(config);
                        XPathContextMajor context = controller.newXPathContext();
                        SequenceOutputter output = new SequenceOutputter(controller.makePipelineConfiguration());
                        context.setReceiver(output);
                        instr.process(context);
                        out.print(", compiled into " + instr.getClass().getSimpleName() + ", run: " + show(output.getSequence()));
                    }
                    out.println();
                } catch (XPathException err) {
                    out.println(", error " + err.getErrorCodeLocalPart() + ": " + err.getMessage());
                }
            }
        }
    }
}
