package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ee.StandardSchemaResolver;
import com.welromex.ee.schema.SchemaCompiler;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.event.Valve;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.AllElementsSpaceStrippingRule;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * This class is effectively a collection of static utility methods to read a schema document
 * (a <xs:schema> element) and build a SchemaDocument object.
 */

public abstract class SchemaReader {


    /**
     * Only static methods are used; the private constructor prevents instances.
     */
    private SchemaReader(){}

    /**
     * Resolve a schema document using the SchemaURIResolver
     * @param baseURI the base URI of the referencing document
     * @param relativeURI the (relative) URI of the document to be determined
     * @param pipe the PipelineConfiguration to be used
     * @param targetNamespace the target namespace of the document to be found
     * @return a source object representing the document to be read, or null if none was found
     * @throws SchemaException if the URI cannot be resolved
     */

    public static Source getSource(String baseURI, String relativeURI,
                                    PipelineConfiguration pipe, String targetNamespace)
                                    throws SchemaException {

        // A user resolver that returns null defers to the StandardSchemaResolver. One that returns
        // an empty array does not, and this method then returns null.
        try {
            // Call the SchemaURIResolver nominated in the PipelineConfiguration
            // (the application-supplied one, if there is one). If it returns a source, return it.
            String[] locations = new String[]{relativeURI};
            Source[] sources = null;

            SchemaURIResolver resolver = pipe.getSchemaURIResolver();
            if (resolver != null) {
                sources = resolver.resolve(targetNamespace, baseURI, locations);
            }

            // The fallback needs the pipeline's configuration to be an EnterpriseConfiguration;
            // the cast fails otherwise.
            if (sources == null) {
                // Otherwise, use the StandardSchemaResolver
                resolver = new StandardSchemaResolver
                        ( (EnterpriseConfiguration)pipe.getConfiguration() );
                sources = resolver.resolve(targetNamespace, baseURI, locations);
            }

            if (sources.length == 0) {
                return null;
            } else if (sources.length == 1) {
                return sources[0];
            } else {
                // More than one source is refused with an unchecked exception, which the catch
                // below does not convert to SchemaException.
                throw new UnsupportedOperationException(
                        "SchemaURIResolver is currently restricted to return one source for each schemaLocation");
            }

        } catch (XPathException e) {
            throw new SchemaException(e);
        }

    }

    /**
     * Resolve a set of schema documents using the SchemaURIResolver
     * @param baseURI the base URI of the referencing document
     * @param relativeURIs the (relative) URIs of the documents to be determined
     * @param pipe the PipelineConfiguration to be used
     * @param targetNamespace the target namespace of the documents to be found
     * @return source objects representing the documents to be read
     * @throws SchemaException if the URIs cannot be resolved
     */

    public static Source[] getSources(String baseURI, String[] relativeURIs,
                                PipelineConfiguration pipe, String targetNamespace)
                                throws SchemaException {

        try {
            // Call the SchemaURIResolver nominated in the PipelineConfiguration
            // (the application-supplied one, if there is one). If it returns sources, return them.
            SchemaURIResolver userResolver = pipe.getSchemaURIResolver();
            Source[] sources = null;
            if (userResolver != null) {
                sources = userResolver.resolve(targetNamespace, baseURI, relativeURIs);
            }

            // Unlike getSource, any number of sources is passed back, including an empty array
            // from the user resolver.
            if (sources == null) {

                // Otherwise, use the StandardSchemaResolver
                SchemaURIResolver resolver = new StandardSchemaResolver
                        ( (EnterpriseConfiguration)pipe.getConfiguration() );
                sources = resolver.resolve(targetNamespace, baseURI, relativeURIs);
            }
            return sources;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }

    }

    /**
     * Read a schema document and convert it to a SchemaDocument object
     * @param source the Source for reading the schema document
     * @param compiler the Schema Compiler. Must not be null.
     * @param pipe the Pipeline Configuration.
     * @param referrer the schema element that refers to this document, if any
     * @return the SchemaDocument that was read
     * @throws SchemaException if the document is invalid
     */

    public static SchemaDocument read(Source source, SchemaCompiler compiler,
                            PipelineConfiguration pipe, SchemaElement referrer) throws SchemaException {

        boolean tracing = pipe.getConfiguration().isTiming();

        if (tracing) {
            pipe.getConfiguration().getLogger()
                    .info("Loading schema document " + source.getSystemId());
        }


        SchemaDocument schemaDocument = buildSchemaDocument(source, compiler, pipe, referrer);
        AxisIterator iter = schemaDocument.getDocument().getRootNode()
                .iterateAxis(AxisInfo.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        NodeInfo top = iter.next();
        // A first element in the schema-component-model namespace marks an already compiled
        // document. It is returned without the xs:schema checks and processing below, and it is
        // logged whether or not timing is on.
        if (top.getURI().equals("http://ns.welromex.com/schema-component-model")) {
            pipe.getConfiguration().getLogger().info("Loaded compiled schema document " + source.getSystemId());
            return schemaDocument;
        }

        // Only an element built as an XSDSchema node is accepted. The error goes to the error
        // listener and is then thrown, so the caller sees it even if the listener does not throw.
        if (!(top instanceof XSDSchema)) {
            SchemaException err = new SchemaException("Outermost element of schema document must be xs:schema");
            ExplicitLocation loc = new ExplicitLocation(source.getSystemId(), (top==null ? 1 : top.getLineNumber()), -1);
            err.setLocator(loc);
            pipe.getErrorListener().fatalError(err);
            throw err;
        }

        // Process the schema document now.
        compiler.setPipelineConfiguration(pipe);

        // setBeingRead and markAsRead bracket the processing. markAsRead runs before the error
        // count is checked, so a document with errors is still recorded as read.
        compiler.setBeingRead(source.getSystemId());
        ((XSDSchema)top).processAllAttributes();
        ((XSDSchema)top).validateSubtree(compiler);
        compiler.markAsRead(source.getSystemId(), (XSDSchema)top);

        // Errors from attribute processing and validation are counted on the schema element rather
        // than thrown one at a time. One error gives "One error was found while processing the
        // schema"; three give "3 errors were found ...".
        int errors = ((XSDSchema)top).getErrorCount();
        if (errors > 0) {
           String msg = (errors == 1 ? "One error was" : errors + " errors were");
           throw new SchemaException(msg + " found while processing the schema");
        }

        if (tracing) {
            pipe.getConfiguration().getLogger().info("Finished loading schema document " + source.getSystemId());
        }

        return schemaDocument;
    }

    /**
     * Build a SchemaDocument object from a Source.
     */

    /*@NotNull*/ public static SchemaDocument buildSchemaDocument(/*@NotNull*/ Source source, SchemaCompiler compiler,
                                                   PipelineConfiguration pipe, SchemaElement referrer)
            throws SchemaException {

        SchemaNodeFactory nodeFactory = new SchemaNodeFactory(compiler, pipe, referrer);

        // Build a linked tree

        LinkedTreeBuilder schemaBuilder = new LinkedTreeBuilder(pipe);
        schemaBuilder.setSystemId(source.getSystemId());
        schemaBuilder.setNodeFactory(nodeFactory);
        // Line numbers are kept so that error locations, such as the one built in read, point into
        // the schema source.
        schemaBuilder.setLineNumbering(true);

        // Pipeline order is commentStripper, startTagBuffer, vcFilter, stripper, schemaBuilder.
        // Comments are removed first, and versioning attributes are acted on. Only then is
        // whitespace text stripped from every element and the linked tree built.
        Stripper stripper = new Stripper(AllElementsSpaceStrippingRule.getInstance(), schemaBuilder);
        VersionControlFilter vcFilter = new VersionControlFilter(compiler, stripper);
        StartTagBuffer startTagBuffer = new StartTagBuffer(vcFilter);
        // The filter reads the current element's attributes, and resolves QName prefixes, through
        // this buffer, which sits just before it in the pipeline.
        vcFilter.setStartTagBuffer(startTagBuffer);
        startTagBuffer.setUnderlyingReceiver(vcFilter);
        CommentStripper commentStripper = new CommentStripper(startTagBuffer);

        // For a tree source, its base URI replaces the system ID when the two differ. A
        // LocationCopier is registered so that locations are copied from the source nodes; its
        // flag is true when the source is a document node.
        if (source instanceof NodeInfo) {  // copy location information from the source document
            String baseURI = ((NodeInfo)source).getBaseURI();
            if (!baseURI.equals(source.getSystemId())) {
                schemaBuilder.setSystemId(baseURI);
            }
            LocationCopier lc = new LocationCopier(((NodeInfo)source).getNodeKind() == Type.DOCUMENT);
            pipe.setComponent(CopyInformee.class.getName(), lc);
        }

        TinyBuilder scmBuilder = new TinyBuilder(pipe);
        scmBuilder.setSystemId(source.getSystemId());
        // Events enter at the valve. If they are diverted to scmBuilder, the tiny tree holds the
        // document; otherwise they flow through commentStripper to the linked tree. wasDiverted
        // below decides which tree is returned.
        Valve valve = new Valve(
                "http://ns.welromex.com/schema-component-model", commentStripper, scmBuilder);

        Configuration config = pipe.getConfiguration();
        ParseOptions options = new ParseOptions(config.getParseOptions());
        options.setSchemaValidationMode(3);

        TreeInfo tree;
        try {
            commentStripper.setPipelineConfiguration(pipe);

            // Create an event sequence reflecting the source XML.

            if (Version.platform.isJava() &&
                    options.getXMLReader() == null && options.getXMLReaderMaker() == null && !(source instanceof NodeInfo) &&
                            !(source instanceof DOMSource)) {
                XMLReader parser = config.getStyleParser();
                options.setXMLReader(parser);
                // An entity resolver from the options is installed only when the parser has none,
                // so a resolver already on the parser is kept.
                if (options.getEntityResolver() != null && parser.getEntityResolver() == null) {
                    parser.setEntityResolver(options.getEntityResolver());
                }
                options.setDTDValidationMode(4);
                Sender.send(source, valve, options);
                config.reuseStyleParser(parser);
            }
            else if (source instanceof NodeInfo && ((NodeInfo) source).getNodeKind() == Type.ELEMENT ||
                            (source instanceof DOMSource && ((DOMSource) source).getNode().getNodeType() == Node.ELEMENT_NODE)) {
                // if the "source document" is actually a subtree rooted at an element node, we need to
                // build a tree to avoid the rule that says a document has one element child
                TinyBuilder temp = new TinyBuilder(pipe);
                temp.setSystemId(source.getSystemId());
                temp.open();
                temp.startDocument(0);
                Sender.send(source, temp, options);
                temp.endDocument();
                temp.close();
                // The subtree is sent twice: first into the temporary document, then from that
                // document's root into the valve.
                Sender.send(temp.getCurrentRoot(), valve, options);
            }
            else {
                Sender.send(source, valve, options);
            }

            if (valve.wasDiverted()) {
                tree = scmBuilder.getTree();
            } else {
                tree = schemaBuilder.getCurrentRoot().getTreeInfo();
            }
            schemaBuilder.reset();

        } catch (XPathException err) {
            // A SchemaException, whether nested directly or inside a SAXParseException, is
            // rethrown unchanged so its message and location survive. A SAXParseException with
            // nothing nested gives a generic message, and anything else is wrapped. A nested
            // RuntimeException under a SAXParseException is also printed before wrapping.
            Throwable e = err.getException();
            if (e == null) {
                throw new SchemaException(err);
            } else if (e instanceof SAXParseException) {
                SAXParseException spe = (SAXParseException)e;
                e = spe.getException();
                if (e == null) {
                    throw new SchemaException("Failed to parse schema document");
                } else if (e instanceof SchemaException) {
                    throw (SchemaException)e;
                } else if (e instanceof RuntimeException) {
                    e.printStackTrace();
                }
            } else if (e instanceof SchemaException){
                throw (SchemaException)e;
            }
            throw new SchemaException(e);
        } finally {
            // Runs on success and failure alike; the source is closed only when the options ask
            // for it.
            if (options.isPleaseCloseAfterUse()) {
                ParseOptions.close(source);
            }
        }

        NodeInfo doc = tree.getRootNode();
        // A tree with no element child is rejected here rather than wrapped in a SchemaDocument.
        if (doc.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next() == null) {
            throw new SchemaException("Schema document is empty or absent");
        }
        return new SchemaDocument(tree);
    }

}
