/*
 * Sets up the enterprise edition of the processor by overriding the host configuration's factory
 * methods, so that the modes, packages, accumulators, parsers, projectors, validators and
 * byte-code compiler the host asks for are the enterprise classes. Several choices are read from
 * configuration properties on every call rather than cached, so changing a property affects later
 * calls. Every loaded schema is merged into one super-schema, which element and type lookups
 * consult. The schema of the fn namespace is added to it lazily, on the first lookup of a name in
 * that namespace. The pattern optimisation set in the constructor is what makeMode later casts and
 * reads.
 */
package com.welromex.config;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.config.StyleNodeFactoryEE;
import com.welromex.ee.pattern.PatternOptimizationEE;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.sdoc.FnNamespaceSchema;
import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.Projector;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.ModeExperimental;
import com.welromex.ee.trans.ModeExperimentalChoice;
import com.welromex.ee.trans.PackageLoaderEE;
import com.welromex.ee.trans.StylesheetPackageEE;
import com.welromex.ee.trans.ThreadManagerEE;
import com.welromex.ee.update.PendingUpdateListImpl;
import com.welromex.ee.update.XQueryParserEE;
import com.welromex.ee.validate.DocumentValidator;
import com.welromex.ee.validate.StartTagBufferEE;
import com.welromex.ee.validate.ValidationContext;
import com.welromex.ee.validate.ValidationStack;
import com.welromex.functions.xslt3.StandardFunctionsPE;
import com.welromex.trans.AccumulatorManagerPE;
import com.welromex.xslt3.instruct.AccumulatorRegistryPE;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * The configuration of the enterprise edition: the class the host creates. Its factory methods create
 * the enterprise classes in place of the host's defaults. The licence answers stay those of the host.
 */
public class EnterpriseConfiguration extends Configuration {

    /** The configuration property that selects the XSD version: "1.0" (the default) or "1.1". */
    public static final String XSD_VERSION = "http://ns.welromex.com/feature/xsd-version";

    /** The configuration property that, set to true, has function bodies compiled to byte code (off by default). */
    public static final String GENERATE_BYTE_CODE = "http://ns.welromex.com/feature/generate-byte-code";

    /** The configuration property giving the streamability level: "off", "standard" (the default) or "extended". */
    public static final String STREAMABILITY = "http://ns.welromex.com/feature/streamability";

    /**
     * The configuration property that, set to true, has a body of xsl:stream that is not streamable run on a tree
     * built in memory, with a warning, instead of being rejected (off by default).
     */
    public static final String STREAMING_FALLBACK = NamespaceConstant.SAXON + "feature/streamingFallback";

    /**
     * The configuration property giving the number of threads that write result documents (xsl:result-document) at
     * the same time; by default, the number of processors.
     */
    public static final String RESULT_DOCUMENT_THREADS = "http://ns.welromex.com/feature/resultDocumentThreads";

    /**
     * Holds the components of every schema added through addSchema; it is built with this
     * configuration during construction, before the constructor body runs.
     */
    private final PreparedSchema superSchema = new PreparedSchema(this);
    /**
     * Set once the fn namespace schema has been merged into superSchema; it is read and written
     * only under the lock of this object, in loadBuiltInSchema.
     */
    private boolean fnSchemaLoaded;
    /**
     * Always created, but handed out by getCompilerService only while byte-code generation is
     * switched on.
     */
    private final CompilerService compilerService = new CompilerService(this);

    static {
        // the standard functions that the enterprise edition adds to the host's table
        StandardFunctionsPE.init();
    }

    public EnterpriseConfiguration() {
        // makeMode casts the pattern optimisation of its compiler info to PatternOptimizationEE,
        // so the default compiler info must carry one; a compiler info holding another kind would
        // make that cast throw ClassCastException.
        getDefaultXsltCompilerInfo().setPatternOptimization(new PatternOptimizationEE());
    }

    /**
     * Make a mode: a ModeExperimentalChoice where the pattern optimisation asks for which-of choices, a
     * ModeExperimental where it asks for rule indexes, else a ModeEE
     */
    @Override
    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        PatternOptimizationEE p = (PatternOptimizationEE) compilerInfo.getPatternOptimization();
        // Which-of choices take precedence: if they are asked for together with rule indexes, a
        // ModeExperimentalChoice is made and the index flags are not consulted.
        if (p.isUseWhichOfExpressions()) {
            ModeExperimentalChoice mode = new ModeExperimentalChoice(0, modeName, compilerInfo);
            // The configuration is set directly on the field because this constructor is not given
            // it.
            mode.configuration = this;
            return mode;
        } else if (p.isIndexComparisonPredicates() || p.isDITA() || p.isUseIndexRules() || p.isDITA2()) {
            return new ModeExperimental(modeName, compilerInfo);
        }
        // With none of the experimental flags set, the plain enterprise mode is used.
        return new ModeEE(modeName, compilerInfo);
    }

    /**
     * Make the registry of the accumulators that a package declares
     */
    @Override
    public AccumulatorRegistryPE makeAccumulatorRegistry() {
        return new AccumulatorRegistryEE();
    }

    /**
     * The streamability level that xsl:stream is analysed at: 0 (streaming off), 1 (the standard rules) or 2 (with
     * the extensions), from the property {@link #STREAMABILITY}
     */
    @Override
    public int getStreamability() {
        Object level = getConfigurationProperty(STREAMABILITY);
        // Any other value, including an unset (null) property, gives the standard level; the match
        // is on the exact string, so "Extended" also falls to STANDARD.
        return "off".equals(level) ? Streamability.OFF
                : "extended".equals(level) ? Streamability.EXTENDED : Streamability.STANDARD;
    }

    /**
     * Make the manager of the accumulator values of the documents that a transformation reads
     */
    @Override
    public AccumulatorManagerPE makeAccumulatorManager() {
        return new AccumulatorManagerPE();
    }

    /**
     * Make the factory of stylesheet elements, which makes the XSLT 3.0 package and stream elements
     */
    @Override
    public StyleNodeFactoryEE makeStyleNodeFactory(Compilation compilation) {
        return new StyleNodeFactoryEE(this, compilation);
    }

    /**
     * Make a compiled package, which can be exported
     */
    @Override
    public StylesheetPackageEE makeStylesheetPackage() {
        return new StylesheetPackageEE(this);
    }

    /**
     * Make the loader of exported packages, which reads the enterprise expressions too
     */
    public PackageLoaderEE makePackageLoader() {
        return new PackageLoaderEE(this);
    }

    /**
     * Make the manager of the threads that write the result documents of a transformation
     */
    @Override
    public ThreadManagerEE makeThreadManager() {
        return new ThreadManagerEE(this);
    }

    /**
     * The number of threads that write result documents, from the property {@link #RESULT_DOCUMENT_THREADS}
     */
    public int getResultDocumentThreadsLimit() {
        Object threads = getConfigurationProperty(RESULT_DOCUMENT_THREADS);
        // With the property unset, a machine with 8 processors gives 8; a set value is read
        // through toString, so the string "4" and the Integer 4 both give 4, and a value that is
        // not an integer makes parseInt throw NumberFormatException.
        return threads == null ? Runtime.getRuntime().availableProcessors() : Integer.parseInt(threads.toString());
    }

    /**
     * Make a pending update list, for the updates of XQuery Update
     */
    @Override
    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl();
    }

    /**
     * Make the document projector for a query: it passes on only the nodes of the parsed document that the path map
     * asks for
     */
    @Override
    public ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot map, Receiver next) {
        return new Projector(map, next);
    }

    /**
     * Make a parser for XQuery ("XQ"), accepting the XQuery Update syntax when updating is true
     *
     * @param language        "XQ" for XQuery, otherwise the host's parser is used
     * @param updating        true if the update syntax is accepted
     * @param languageVersion 10, 30 or 31
     */
    @Override
    public XQueryParser newExpressionParser(String language, boolean updating, int languageVersion) {
        if ("XQ".equals(language)) {
            // Maps the numeric version to the parser's string: 10 gives "1.0", 30 gives "3.0", and
            // every other number, including 31, gives "3.1".
            return new XQueryParserEE(languageVersion == 10 ? "1.0" : languageVersion == 30 ? "3.0" : "3.1", updating);
        }
        // Other languages are parsed by the host's parser.
        return super.newExpressionParser(language, updating, languageVersion);
    }

    /**
     * Made lazily by getVendorFunctionLibrary, then shared by every caller of this configuration.
     */
    private VendorFunctionLibrary vendorFunctionLibrary;

    /**
     * The functions of the vendor namespace: the enterprise set
     *
     * @return the library, made once for this configuration
     */
    @Override
    public synchronized VendorFunctionLibrary getVendorFunctionLibrary() {
        // The check runs under the lock of this object, so two threads calling at once still get
        // one library.
        if (vendorFunctionLibrary == null) {
            vendorFunctionLibrary = new com.welromex.functions.extfn.VendorFunctionLibraryPE(this);
        }
        return vendorFunctionLibrary;
    }

    /**
     * The edition of the product that this configuration is
     *
     * @return "EE"
     */
    @Override
    public String getEditionCode() {
        return "EE";
    }

    /**
     * Get the XSD version in use
     *
     * @return 10 for XSD 1.0, 11 for XSD 1.1
     */
    public int getXsdVersion() {
        // Only the exact string "1.1" selects XSD 1.1; an unset property or any other value gives
        // 10.
        return "1.1".equals(getConfigurationProperty(XSD_VERSION)) ? 11 : 10;
    }

    /**
     * Create a schema compiler
     *
     * @return a new compiler for this configuration
     */
    public SchemaCompiler makeSchemaCompiler() {
        return new SchemaCompiler(this);
    }

    /**
     * Add a compiled schema to those held by the configuration, which are used for validation
     *
     * @param schema the schema
     * @throws SchemaException if it has a component that conflicts with one already held
     */
    public synchronized void addSchema(PreparedSchema schema) throws SchemaException {
        // Adding the super-schema to itself is skipped, so passing getSuperSchema() back in does
        // nothing.
        if (schema != superSchema) {
            // Runs under the lock of this object, so schemas added from several threads are merged
            // one at a time.
            superSchema.addComponents(schema);
        }
    }

    /**
     * Get the schema holding every component loaded into this configuration
     *
     * @return the super-schema
     */
    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Find a global element declaration among the loaded schemas
     *
     * @param name the element name
     * @return the declaration, or null
     */
    public ElementDecl getElementDeclaration(StructuredQName name) {
        // The fn namespace schema must be in the super-schema before the lookup, or an fn element
        // would not be found on the first call.
        loadBuiltInSchema(name.getURI());
        return superSchema.getElementDecl(name);
    }

    /**
     * Load the built-in schema of a namespace, if it has one (the fn namespace has) and it is not loaded yet
     *
     * @param namespace the namespace whose components are asked for
     */
    private synchronized void loadBuiltInSchema(String namespace) {
        if (!fnSchemaLoaded && NamespaceConstant.FN.equals(namespace)) {
            // The flag is set before the build, so a build that throws is not tried again on later
            // lookups.
            fnSchemaLoaded = true;
            try {
                // addSchema takes the same lock this method already holds, which Java allows
                // because intrinsic locks are reentrant.
                addSchema(FnNamespaceSchema.buildSchema(this));
            } catch (SchemaException e) {
                // The checked SchemaException is turned into an unchecked exception because the
                // lookups that call this method declare no exception.
                throw new IllegalStateException("The fn namespace has components of another schema: " + e.getMessage());
            }
        }
    }

    /**
     * Find a type: a loaded schema type or a built-in type
     *
     * @param name the type name
     * @return the type, or null
     */
    public SchemaType getSchemaType(StructuredQName name) {
        loadBuiltInSchema(name.getURI());
        SchemaType t = superSchema.getSchemaType(name);
        // Loaded schema types win over host types of the same name; the host is asked only when
        // the super-schema has none.
        return t != null ? t : super.getSchemaType(name);
    }

    /**
     * Put schema validation in front of a receiver, for a document validated from no particular place
     */
    @Override
    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions validationOptions) {
        return getDocumentValidator(receiver, systemId, validationOptions, ExplicitLocation.UNKNOWN_LOCATION);
    }

    /**
     * Put schema validation in front of a receiver: the start tag of each element is buffered (so that xsi:type
     * and xsi:nil are known), then a stack of content validators, started at the document by a
     * {@link DocumentValidator}, checks the events and passes them on
     */
    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions validationOptions,
                                         Location initiatingLocation) {
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // A receiver not yet in a pipeline gets a fresh pipeline configuration from this
        // configuration, which the start tag buffer then shares.
        if (pipe == null) {
            pipe = makePipelineConfiguration();
        }
        // The context is made first and given the start tag buffer last, because the buffer sits
        // on the stack, the stack on the document validator, and the validator on the context.
        ValidationContext context = new ValidationContext(pipe, validationOptions);
        DocumentValidator documentValidator = new DocumentValidator(context, validationOptions.getSchemaValidationMode(), receiver);
        ValidationStack stack = new ValidationStack(documentValidator, receiver);
        StartTagBufferEE startTagBuffer = new StartTagBufferEE(stack);
        startTagBuffer.setPipelineConfiguration(pipe);
        context.setStartTagBuffer(startTagBuffer);
        // The caller must write events into the buffer, the front of the chain, not into the
        // receiver it passed in.
        return startTagBuffer;
    }

    /**
     * Get the service that compiles expressions to byte code, when byte-code generation is on
     *
     * @return the compiler service, or null if the property {@link #GENERATE_BYTE_CODE} is not true
     */
    @Override
    public CompilerService getCompilerService() {
        // The property is read on every call, so turning it on or off takes effect for later
        // calls.
        return getBooleanProperty(GENERATE_BYTE_CODE) ? compilerService : null;
    }
}
