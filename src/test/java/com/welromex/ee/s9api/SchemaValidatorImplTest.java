/*
 * Checks the s9api validator when it validates several sources at once, gathers statistics or
 * requires a given document element name, and checks how a schema-attribute test matches nodes.
 * Each test builds its own configuration, compiles an XSD from the resources directory into it
 * through the validator helper, and then drives a SchemaValidatorImpl over a Processor on that
 * configuration. Reports and statistics come back as trees in an XdmDestination. They are counted
 * by local name with a recursive walk, so the assertions depend on the shape of the reports and
 * not on their wording.
 */
package com.welromex.ee.s9api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.validate.SchemaAttributeTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;

import org.junit.Test;

/** The s9api validator's paths beyond a single validation, and the rules of schema-attribute(). */
public class SchemaValidatorImplTest {

    /**
     * The path is relative, so the tests must run from the project root; both the XSD and the XML
     * inputs are read from here.
     */
    private static final String DIR = "src/test/resources/schema/";

    /**
     * Compiles the named XSD and adds it to the configuration, then wraps that same configuration
     * in a Processor so the validator sees the added declarations; the schema-attribute test calls
     * this only for the adding.
     */
    private static SchemaValidatorImpl validator(EnterpriseConfiguration config, String xsd) throws Exception {
        config.addSchema(config.makeSchemaCompiler().compile(new StreamSource(new File(DIR + xsd))));
        return new SchemaValidatorImpl(new Processor(config));
    }

    /**
     * Counts the nodes in the subtree rooted at node, node included, whose local part equals name,
     * whatever their namespace. It recurses over the child axis only, so attributes are never
     * counted. For example, a tree r holding error and x, with x holding another error, gives 2
     * for "error".
     */
    private static int count(NodeInfo node, String name) {
        int n = node.getLocalPart() != null && node.getLocalPart().equals(name) ? 1 : 0;
        AxisIterator children = node.iterateAxis(AxisInfo.CHILD);
        // next() returns null once the children are used up, which ends the loop.
        for (NodeInfo child; (child = children.next()) != null; ) {
            n += count(child, name);
        }
        return n;
    }

    @Test
    public void validateMultipleGathersOneReportPerDocumentWithEachErrorOnce() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // Multithreading is switched on in the configuration to go with the thread count of 2 set
        // below.
        config.setConfigurationProperty("http://saxon.sf.net/feature/allow-multithreading", true);
        SchemaValidatorImpl validator = validator(config, "order.xsd");
        XdmDestination reports = new XdmDestination();
        // With a reporting destination set, every document's report goes into one tree, and the
        // test expects one validation-reports root holding one validation-report per source.
        validator.setValidityReporting(reports);
        validator.setThreadCount(2);
        validator.validateMultiple(Arrays.<Source>asList(new StreamSource(new File(DIR + "order-invalid.xml")),
                new StreamSource(new File(DIR + "catalog.xml"))));
        // The destination holds a document node, and its first child is the root element of the
        // combined report.
        NodeInfo root = reports.getXdmNode().getUnderlyingNode().iterateAxis(AxisInfo.CHILD).next();
        assertEquals("validation-reports", root.getLocalPart());
        assertEquals(2, count(root, "validation-report"));
        // The next test finds 6 invalidities in order-invalid.xml alone, so the seventh comes from
        // catalog.xml validated against order.xsd, and no error is repeated across the reports.
        assertEquals(7, count(root, "error"));
    }

    @Test
    public void validateMultipleWithoutReportingTellsTheValidatorsHandler() throws Exception {
        SchemaValidatorImpl validator = validator(new EnterpriseConfiguration(), "order.xsd");
        // Synchronized in case the handler is called from more than one thread.
        List<Invalidity> failures = Collections.synchronizedList(new ArrayList<Invalidity>());
        validator.setInvalidityHandler(new InvalidityHandler() {
            public void startReporting(String systemId) {
            }

            public void reportInvalidity(Invalidity failure) {
                failures.add(failure);
            }

            // Returning null gives no summary value; with no reporting destination set, the
            // handler's list is the only place the invalidities end up.
            public Sequence endReporting() {
                return null;
            }
        });
        validator.validateMultiple(Arrays.<Source>asList(new StreamSource(new File(DIR + "order-invalid.xml"))));
        // Six invalidities, the same number the reporting test counts for this document.
        assertEquals(6, failures.size());
    }

    @Test
    public void documentElementNameAndStatistics() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        SchemaValidatorImpl validator = validator(config, "catalog.xsd");
        // Statistics are switched on before validating, so that the later report has counts to
        // write.
        validator.setCollectStatistics(true);
        validator.validate(new StreamSource(new File(DIR + "catalog.xml")));
        XdmDestination stats = new XdmDestination();
        validator.reportValidationStatistics(stats);
        NodeInfo doc = stats.getXdmNode().getUnderlyingNode();
        // catalog.xml validated against catalog.xsd is expected to produce three type entries in
        // the statistics.
        assertEquals(3, count(doc, "type"));
        // Requires the document element to be box in no namespace; catalog.xml has a different
        // root, so the next validation must fail.
        validator.setDocumentElementName(new QName(new StructuredQName("", "", "box")));
        try {
            validator.validate(new StreamSource(new File(DIR + "catalog.xml")));
            // Reached only if validation passed, which would mean the element name was not
            // enforced.
            throw new AssertionError("catalog is not a box");
        } catch (SaxonApiException e) {
            // The failure surfaces as a SaxonApiException whose message begins with "Validation
            // failed".
            assertTrue(e.getMessage().startsWith("Validation failed"));
        }
    }

    @Test
    public void schemaAttributeTestNeedsTheNameAndTheDeclaredTypeOrOneDerivedFromIt() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // Only the side effect is needed: catalog.xsd's declarations reach the configuration's
        // super schema, and the validator that is returned is dropped.
        validator(config, "catalog.xsd");
        AttributeDecl decl = config.getSuperSchema().getAttributeDecl(new StructuredQName("", "", "code"));
        SchemaAttributeTest test = new SchemaAttributeTest(decl);
        NamePool pool = config.getNamePool();
        // The fingerprint is the allocated name code masked with FP_MASK, which ties both names to
        // this configuration's name pool.
        FingerprintedQName code = new FingerprintedQName("", "", "code", pool.allocate("", "", "code") & NamePool.FP_MASK);
        FingerprintedQName other = new FingerprintedQName("", "", "other", pool.allocate("", "", "other") & NamePool.FP_MASK);
        assertTrue(test.matches(Type.ATTRIBUTE, code, BuiltInAtomicType.POSITIVE_INTEGER));
        // The right name and type still fail on an element, because the node kind must be
        // attribute.
        assertFalse(test.matches(Type.ELEMENT, code, BuiltInAtomicType.POSITIVE_INTEGER));
        assertFalse(test.matches(Type.ATTRIBUTE, other, BuiltInAtomicType.POSITIVE_INTEGER));
        // A wider type such as xs:integer is rejected, and so is an untyped value on the next
        // line; only positiveInteger, the type accepted above, matches.
        assertFalse(test.matches(Type.ATTRIBUTE, code, BuiltInAtomicType.INTEGER));
        assertFalse(test.matches(Type.ATTRIBUTE, code, BuiltInAtomicType.UNTYPED_ATOMIC));
        // A name built without a fingerprint still matches when its local name is code.
        assertTrue(test.matches(Type.ATTRIBUTE, new FingerprintedQName("", "", "code"), BuiltInAtomicType.POSITIVE_INTEGER));
        // The test expects 0.25 as the default priority of a schema-attribute test.
        assertEquals(0.25, test.getDefaultPriority(), 0);
    }
}
