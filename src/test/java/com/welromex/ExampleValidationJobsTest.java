/*
 * Runs the example's command-line jobs through Example.run and checks the text each one returns
 * against schemas and instance documents in one resource directory. The job name comes first, then
 * options such as -xsdversion or -report, then the schema and document paths. The returned string
 * is split on newlines so that line counts and indexed lines can be compared. A single document
 * gives either its own content or one line per error plus a summary. Several documents give a
 * header per document with its errors indented beneath it.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The jobs validate (J4), fn-schema (J5) and schema-attribute (J6) as the example runs them. */
public class ExampleValidationJobsTest {

    /**
     * Relative path, so it resolves against the working directory and the tests must run from the
     * project root.
     */
    private static final String DIR = "src/test/resources/schema/";

    @Test
    public void validateJobPrintsTheResultOrEachErrorWithPathLineAndCode() throws Exception {
        // A valid document yields its own content, root element and attributes as written, not a
        // success message.
        assertTrue(Example.run("validate", DIR + "order.xsd", DIR + "order-valid.xml")
                .startsWith("<order xmlns=\"urn:example:orders\" id=\"o1\" priority=\"2\">"));
        // The invalid order gives seven lines: six error lines at indexes 0 to 5 and the summary
        // at index 6, so lines[3] is the fourth reported error.
        String[] lines = Example.run("validate", DIR + "order.xsd", DIR + "order-invalid.xml").split("\n");
        assertEquals(7, lines.length);
        // An error line holds the node path with 1-based positions, the source line, the error
        // code in parentheses, then the message.
        assertEquals("Error at /order[1]/item[2]/size[1] on line 5 (FORG0001): Invalid content of element <size>: "
                + "the value \"XL\" is not in the enumeration [S, M, L] of type SizeType", lines[3]);
        assertEquals("Validation failed: 6 errors were reported", lines[6]);
        // A root element with no declaration in the schema gives a single XQDY0084 error and the
        // singular wording "one error was reported".
        assertEquals("Error at /catalog[1] on line 1 (XQDY0084): Cannot validate <catalog>: no element declaration "
                + "available\nValidation failed: one error was reported",
                Example.run("validate", DIR + "order.xsd", DIR + "catalog.xml"));
    }

    @Test
    public void severalDocumentsAreValidatedTogetherAndEachIsPrintedWithItsResult() throws Exception {
        // With two documents each one gets a header line and its errors follow, indented by two
        // spaces and without the code. So 8 lines are 1 header, 6 errors and 1 header, with the
        // valid document's header last at index 7.
        String[] lines = Example.run("validate", DIR + "order.xsd", DIR + "order-invalid.xml", DIR + "order-valid.xml")
                .split("\n");
        assertEquals(8, lines.length);
        assertEquals(DIR + "order-invalid.xml: invalid, 6 error(s)", lines[0]);
        // The same fourth error as lines[3] in the single-document run, sitting one line lower
        // because of the header.
        assertEquals("  Error at /order[1]/item[2]/size[1] on line 5: Invalid content of element <size>: "
                + "the value \"XL\" is not in the enumeration [S, M, L] of type SizeType", lines[4]);
        assertEquals(DIR + "order-valid.xml: valid", lines[7]);
    }

    @Test
    public void typeAlternativeWhoseTestHoldsGivesTheTypeAndAFailingTestPassesToTheNext() throws Exception {
        // The 1.1 option comes before the schema path; type alternatives are an XSD 1.1 feature.
        assertTrue(Example.run("validate", "-xsdversion:1.1", DIR + "alternatives.xsd", DIR + "alternatives-valid.xml")
                .startsWith("<values>"));
        String[] lines = Example.run("validate", "-xsdversion:1.1", DIR + "alternatives.xsd",
                DIR + "alternatives-invalid.xml").split("\n");
        // Three error lines and the summary. The middle error is value[3], checked as xs:date,
        // while the first and third are checked as xs:integer, so instances of one element
        // received different types.
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].endsWith("the value \"forty-two\" is not a valid xs:integer"));
        assertTrue(lines[1], lines[1].startsWith("Error at /values[1]/value[3]") && lines[1].endsWith("xs:date"));
        assertTrue(lines[2], lines[2].endsWith("the value \"seven\" is not a valid xs:integer"));
    }

    @Test
    public void reportHasOneEntryPerErrorAndTheSummary() throws Exception {
        // A fresh file for each run; deleteOnExit removes it when the JVM ends.
        File report = File.createTempFile("report", ".xml");
        report.deleteOnExit();
        // With -report the error lines go to the file, and the returned text holds only the
        // summary and the report's path, taken from File.toString.
        assertEquals("Validation failed: 6 errors were reported\nReport written to " + report,
                Example.run("validate", "-report:" + report, DIR + "order.xsd", DIR + "order-invalid.xml"));
        String xml = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.startsWith("<validation-report xmlns=\"http://saxon.sf.net/ns/validation\" system-id=\"file:"));
        // Splitting on "<error " gives one piece more than there are matches, so 7 pieces means
        // six error elements.
        assertEquals(7, xml.split("<error ").length);
        // In the report, markup in messages is escaped as &lt; and &gt;, and each error carries
        // line, column and path attributes.
        assertTrue(xml.contains("<error line=\"4\" column=\"14\" path=\"/order[1]/item[1]/sku[1]\">Invalid content of "
                + "element &lt;sku&gt;: the value \"AB-12\" does not match the pattern of type SkuType</error>"));
        // With no version option the schema is recorded as XSD 1.0, and a run element with a time
        // follows the counts.
        assertTrue(xml.contains("<results errors=\"6\" warnings=\"0\"/><schema xsd-version=\"1.0\"/><run at=\""));
    }

    @Test
    public void fnSchemaJobTypesAnalyzeStringResultAndChecksGroups() throws Exception {
        // Expanded-name notation Q{uri}local for the functions namespace, as the job prints type
        // names.
        String fn = "Q{http://www.w3.org/2005/xpath-functions}";
        // One line per element with the type it was given. The two group elements appear
        // separately, and non-match gets the built-in xs:string.
        assertEquals("analyze-string-result: " + fn + "analyze-string-result-type\nmatch: " + fn + "match-type\n"
                + "group: " + fn + "group-type\ngroup: " + fn + "group-type\n"
                + "non-match: Q{http://www.w3.org/2001/XMLSchema}string", Example.run("fn-schema", DIR + "analyze-string.xml"));
        File doc = File.createTempFile("groups", ".xml");
        doc.deleteOnExit();
        // The document holds three faults: group nr 0, which is not a positive integer, a group
        // with no nr, and an element other that the schema does not allow. That gives three error
        // lines and the summary.
        Files.write(doc.toPath(), ("<analyze-string-result xmlns='http://www.w3.org/2005/xpath-functions'><match>"
                + "<group nr='0'>a</group><group>b</group></match><other/></analyze-string-result>").getBytes(StandardCharsets.UTF_8));
        String[] lines = Example.run("fn-schema", doc.getPath()).split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[0].endsWith("the value \"0\" is not a valid xs:positiveInteger"));
        assertTrue(lines[1].endsWith("The element <group> must have the attribute @nr"));
        assertTrue(lines[2].startsWith("Error at /analyze-string-result[1]/other[1]"));
    }

    @Test
    public void schemaAttributeJobMatchesOnlyAttributesOfTheGlobalDeclaration() throws Exception {
        // Only the two code attributes on product match. @name differs in name, and box/@code does
        // not match although its name is the same, so the match depends on the declaration
        // governing the attribute, not on its name alone.
        assertEquals("schema-attribute(Q{}code)\n/catalog/product/@code: matches\n/catalog/product/@name: no match\n"
                + "/catalog/product/@code: matches\n/catalog/box/@code: no match",
                Example.run("schema-attribute", DIR + "catalog.xsd", DIR + "catalog.xml", "code"));
    }
}
