// Stand-in for the host engine's class net.sf.saxon.Configuration: answers as an unlicensed host.
package net.sf.saxon;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.trans.AccumulatorManagerPE;
import com.welromex.xslt3.instruct.AccumulatorRegistryPE;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Configuration {

    public static final int XSLT = 50;
    public static final int XQUERY = 51;
    public static final int XML_SCHEMA = 52;

    private final NamePool namePool = new NamePool();
    private final SerializerFactory serializerFactory = new SerializerFactory();
    private final ParseOptions parseOptions = new ParseOptions();
    private final Logger logger = new Logger();
    private final TypeHierarchy typeHierarchy = new TypeHierarchy();
    private final ConversionRules conversionRules = new ConversionRules();
    private boolean lineNumbering;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final CompilerInfo defaultXsltCompilerInfo = new CompilerInfo();

    {
        properties.put("http://saxon.sf.net/feature/useXsiSchemaLocation", Boolean.TRUE);
    }

    public NamePool getNamePool() {
        return namePool;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        return new PipelineConfiguration(this);
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    public TypeHierarchy getTypeHierarchy() {
        return typeHierarchy;
    }

    public ConversionRules getConversionRules() {
        return conversionRules;
    }

    public boolean isLineNumbering() {
        return lineNumbering;
    }

    public ParseOptions getParseOptions() {
        return parseOptions;
    }

    public Logger getLogger() {
        return logger;
    }

    /** True when the timing property (feature/timing in the vendor namespace) is set: then statistics are reported. */
    public boolean isTiming() {
        return getBooleanProperty(NamespaceConstant.SAXON + "feature/timing");
    }

    /** The host knows only its built-in types; a schema-aware configuration adds its own. */
    public SchemaType getSchemaType(StructuredQName name) {
        int fp = NamePool.getStandardFingerprint(name.getURI(), name.getLocalPart());
        return fp < 0 ? null : BuiltInType.getSchemaType(fp);
    }

    /** A namespace-aware SAX parser for reading stylesheets and schema documents. */
    public XMLReader getStyleParser() throws XPathException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new XPathException(e);
        }
    }

    public void reuseStyleParser(XMLReader parser) {
    }

    public void sealNamespace(String namespace) {
    }

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        derived.checkTypeDerivationIsOK(base, block);
    }

    /** The host validates nothing: asking it for schema validation is an error. */
    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions validationOptions,
                                         Location initiatingLocation) throws XPathException {
        throw new XPathException("Schema validation requires a schema-aware configuration");
    }

    /** The host validates nothing: asking it for schema validation is an error. */
    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions validationOptions) {
        throw new UnsupportedOperationException("Schema validation requires a schema-aware configuration");
    }

    /** The host declares no schema parameters. */
    public Collection<GlobalParam> getDeclaredSchemaParameters() {
        return Collections.emptyList();
    }

    /** 10 for XSD 1.0, 11 for XSD 1.1; the host knows only 1.0. */
    public int getXsdVersion() {
        return 10;
    }

    /** The edition of the product that this configuration is. */
    public String getEditionCode() {
        return "host";
    }

    /** The options of XSLT compilations, shared by all of them. */
    public CompilerInfo getDefaultXsltCompilerInfo() {
        return defaultXsltCompilerInfo;
    }

    /** Make a mode for a stylesheet; the host's mode is the plain one. */
    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        return new SimpleMode(modeName);
    }

    public boolean getBooleanProperty(String name) {
        return Boolean.TRUE.equals(properties.get(name));
    }

    public Object getConfigurationProperty(String name) {
        return properties.get(name);
    }

    public void setConfigurationProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** The host compiles nothing to byte code. */
    public CompilerService getCompilerService() {
        return null;
    }

    /** XQuery Update needs the enterprise configuration. */
    public PendingUpdateList newPendingUpdateList() {
        throw new UnsupportedOperationException("XQuery Update requires the enterprise configuration");
    }

    /** Accumulators need the enterprise configuration; the host makes no registry of them. */
    public AccumulatorRegistryPE makeAccumulatorRegistry() {
        return null;
    }

    /** Accumulators need the enterprise configuration; the host makes no manager of their values. */
    public AccumulatorManagerPE makeAccumulatorManager() {
        return null;
    }

    /** The factory of the element nodes of a stylesheet tree, for a compilation. */
    public net.sf.saxon.style.StyleNodeFactory makeStyleNodeFactory(net.sf.saxon.style.Compilation compilation) {
        return new net.sf.saxon.style.StyleNodeFactory(this, compilation);
    }

    /** A compiled package; the enterprise configuration makes one that can be exported. */
    public net.sf.saxon.style.StylesheetPackage makeStylesheetPackage() {
        return new net.sf.saxon.style.StylesheetPackage(this);
    }

    /** The collation of the URI; the stand-in knows the codepoint collation, which is also the one of a null URI. */
    public net.sf.saxon.lib.StringCollator getCollation(String uri) throws XPathException {
        net.sf.saxon.expr.sort.CodepointCollator c = net.sf.saxon.expr.sort.CodepointCollator.getInstance();
        if (uri != null && !uri.equals(c.getCollationURI())) {
            throw new XPathException("Unknown collation " + uri, "FOCH0002");
        }
        return c;
    }

    /** Asynchronous xsl:result-document needs the enterprise configuration; the host writes them on its own thread. */
    public net.sf.saxon.expr.XPathContextMajor.ThreadManager makeThreadManager() {
        return null;
    }

    /** The host's own parser for the language ("XP" or "XQ"); updating syntax needs the enterprise configuration. */
    public XQueryParser newExpressionParser(String language, boolean updating, int languageVersion) {
        if (updating) {
            throw new UnsupportedOperationException("XQuery Update requires the enterprise configuration");
        }
        return new XQueryParser();
    }

    /** A filter for a document parsed for a query with this path map: the host projects nothing and passes every event on. */
    public ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot map, Receiver next) {
        return new ProxyReceiver(next);
    }

    /** The functions of the vendor namespace that the host binds (the host's own set; the enterprise edition adds). */
    public net.sf.saxon.functions.VendorFunctionLibrary getVendorFunctionLibrary() {
        return new net.sf.saxon.functions.VendorFunctionLibrary();
    }

    /** The host is unlicensed: a licensed feature is refused. */
    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        throw new LicenseException("Requested feature (" + name + ") requires a licensed enterprise edition");
    }

    /** The streamability level (0 off, 1 standard, 2 with extensions): the host does not stream. */
    public int getStreamability() {
        return 0;
    }

    /** The host is unlicensed: no feature is licensed. */
    public boolean isLicensedFeature(int feature) {
        return false;
    }

    /** The host is unlicensed: a licence has no features to give. */
    public String getLicenseFeature(String name) {
        return null;
    }

    /** The host is unlicensed: no secondary licence allows a feature. */
    public boolean isFeatureAllowedBySecondaryLicense(int localLicenseId, int feature) {
        return false;
    }

    /** Reports warnings and errors to the standard error stream. */
    public UnfailingErrorListener getErrorListener() {
        return makePipelineConfiguration().getErrorListener();
    }

    /** A validator of an element's events; the host is not schema-aware. */
    public SequenceReceiver getElementValidator(SequenceReceiver receiver, ParseOptions validationOptions, Location location)
            throws XPathException {
        throw new XPathException("Schema validation requires a schema-aware configuration");
    }
}
