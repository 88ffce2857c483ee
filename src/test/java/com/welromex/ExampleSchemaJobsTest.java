/*
 * Calls the schema and jaxp jobs directly with a PrintStream, and also runs the schema job through
 * Example.run with command-line style arguments. The helper run collects everything a job prints
 * as UTF-8 text, so every test compares exact text, line breaks included.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.config.EnterpriseConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The jobs schema (J2) and jaxp (J3) as the example runs them. */
public class ExampleSchemaJobsTest {

    private static final String DIR = "src/test/resources/schema/";

    /**
     * A job takes the stream to print to and may throw any exception, so each test can pass it as
     * a lambda.
     */
    private interface Job {
        void run(PrintStream out) throws Exception;
    }

    private static String run(Job job) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream flushes automatically, and it writes UTF-8, which is also the charset used to
        // read the bytes back.
        job.run(new PrintStream(bytes, true, "UTF-8"));
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    @Test
    public void schemaJobListsComponentsOrReportsErrorsWithLines() throws Exception {
        String out = run(o -> Example.schema(new EnterpriseConfiguration(), DIR + "order.xsd", o));
        assertEquals("element {urn:example:orders}order\nelement {urn:example:orders}note\n"
                + "type {urn:example:orders}OrderType\ntype {urn:example:orders}ItemType\n"
                + "type {urn:example:orders}SizeType\ntype {urn:example:orders}SkuType\n", out);
        out = run(o -> Example.schema(new EnterpriseConfiguration(), DIR + "mistake.xsd", o));
        // The error gives the line of the undeclared reference and the schema's file name without
        // its folder, followed by a count of the errors.
        assertEquals("Error on line 6 of mistake.xsd: The type ShirtType is referenced, but has not been declared\n"
                + "One error was found while compiling the schema\n", out);
    }

    @Test
    public void versionControlKeepsMinVersionElementOnlyUnderXsd11() throws Exception {
        assertEquals("element {urn:example:orders}order\nelement {urn:example:orders}note\nelement {urn:example:orders}giftWrap",
                Example.run("schema", "-xsdversion:1.1", DIR + "order.xsd").split("\ntype")[0]);
        File xsd = File.createTempFile("versions", ".xsd");
        xsd.deleteOnExit();
        // Elements a and b each carry a versioning attribute that names something unavailable, so
        // under the default settings only the element named kept is listed.
        Files.write(xsd.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' "
                + "xmlns:vc='http://www.w3.org/2007/XMLSchema-versioning'><xs:element name='kept'/>"
                + "<xs:element name='a' vc:typeUnavailable='xs:nosuch' vc:minVersion='1.1'/>"
                + "<xs:element name='b' vc:typeUnavailable='xs:string' vc:facetUnavailable='xs:nosuch'/>"
                + "</xs:schema>").getBytes(StandardCharsets.UTF_8));
        assertEquals("element kept", Example.run("schema", xsd.getPath()));
    }

    @Test
    public void jaxpJobAcceptsValidAndReportsEachBrokenRuleOnItsLine() throws Exception {
        assertEquals("valid\n", run(o -> Example.jaxp(new EnterpriseConfiguration(), DIR + "order.xsd", DIR + "order-valid.xml", o)));
        String out = run(o -> Example.jaxp(new EnterpriseConfiguration(), DIR + "order.xsd", DIR + "order-invalid.xml", o));
        String[] lines = out.split("\n");
        // Six error lines, each tied to a line of the instance document, followed by one summary
        // line.
        assertEquals(7, lines.length);
        // Only the start of each message and one key word are checked, so the rest of the wording
        // can change.
        assertTrue(lines[0], lines[0].startsWith("Error on line 2: The attribute @colour"));
        assertTrue(lines[1], lines[1].startsWith("Error on line 2: The element <order> must have the attribute @id"));
        assertTrue(lines[2], lines[2].startsWith("Error on line 4:") && lines[2].contains("pattern"));
        assertTrue(lines[3], lines[3].startsWith("Error on line 5:") && lines[3].contains("enumeration"));
        assertTrue(lines[4], lines[4].startsWith("Error on line 6:") && lines[4].contains("<size> is not allowed here. Expected: sku"));
        assertTrue(lines[5], lines[5].startsWith("Error on line 8:") && lines[5].contains("<delivery> is not allowed here"));
        assertEquals("Validation failed: 6 errors were reported", lines[6]);
    }
}
