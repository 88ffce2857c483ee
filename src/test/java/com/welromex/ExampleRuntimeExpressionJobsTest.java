/*
 * Runs the switch, lookup, threads, package and stylesheet jobs on the example files and compares
 * their printed output, mostly in full. Several jobs print one result from more than one
 * evaluation route, such as an index, byte code and a scan, or push and iterate. These tests also
 * check that all the routes agree.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs switch, lookup and threads (J14, with J16's result documents) package (J15) and stylesheet (J17) as the example runs them. */
public class ExampleRuntimeExpressionJobsTest {

    @Test
    public void switchTakesTheCaseOfEachNameAndTheDefaultForTheRoot() throws Exception {
        // order is the root element and has no case of its own, so it takes the default.
        assertEquals("order: the default; byte code: the default\nid: the case id; byte code: the case id\n"
                + "customer: the case customer; byte code: the case customer\nname: the case name; byte code: the case name\n"
                + "city: the case city; byte code: the case city\nitem: the case item; byte code: the case item\n"
                + "note: the case note; byte code: the case note", Example.run("switch", "examples/order.xml"));
    }

    @Test
    public void lookupFindsWhatTheScanFindsAndRefusesAnIntegerAmongStrings() throws Exception {
        String book = "<book id=\"b2\"><title>Second</title></book>";
        // The index, the byte code and the scan must all find the same book. Looking up an integer
        // among string keys raises XPTY0004 instead of returning nothing.
        assertEquals("index:     " + book + "\nbyte code: " + book + "\nscan:      " + book
                + "\nthe integer 1 looked up in book: error XPTY0004: Cannot compare xs:string to xs:integer",
                Example.run("lookup", "examples/library.xml", "b2"));
    }

    @Test
    public void threadsGiveEachNameAndLengthInInputOrderAndWriteTheResultDocuments() throws Exception {
        String items = "order:17 id:1 customer:7 name:3 city:4 item:3 note:6";
        // The names come out in input order even though the work runs on threads. The last line
        // shows that a result document aimed at a folder that does not exist ends the
        // transformation with a NoSuchFileException.
        assertEquals("pushed:    " + items + "\niterated:  " + items + "\nbyte code: " + items
                + "\nresult document 1-id.xml: <id>7</id>\nresult document 2-customer.xml: <customer><name>Ann</name><city>Oslo</city></customer>"
                + "\nresult document 3-item.xml: <item>pen</item>\nresult document 4-note.xml: <note>urgent</note>"
                + "\nwith the last href in a missing folder, the transformation's error: java.nio.file.NoSuchFileException: RESULTS/missing/4-note.xml",
                Example.run("threads", "examples/order.xml"));
    }

    @Test
    public void packageIsRefusedThenExportedBehindTheCheckAndLoadedWithTheSameResults() throws Exception {
        // The regular expression splits the output at its two headings. That gives the run before
        // export, the exported package, and the run after the package is loaded again.
        String[] parts = Example.run("package", "examples/order.xml").split("\nexported just behind the check:\n|\nloaded again \\(StylesheetPackageEE\\):\n");
        String variables = "  $switch: first other other other\n  $lookup: true\n  $filter: <note>urgent</note>\n"
                + "  $stream: <order no=\"12\"><id>7</id><customer><name>Ann</name><city>Oslo</city></customer><item>pen</item><note>urgent</note></order>";
        // The same variable values must appear before the refused export and after the reload,
        // which shows the loaded package evaluates like the one it came from.
        assertTrue(parts[0].startsWith(variables + "\nexport: refused: Exporting a package requires"));
        // Only the presence of these elements is checked, not the full text of the exported
        // package.
        assertTrue(parts[1].contains("<switch>") && parts[1].contains("<indexedLookup comp=\"CCC\">")
                && parts[1].contains("<indexedFilter use=\"left\">") && parts[1].contains("<gcEE op=\"=\" comp=\"CCC\">")
                && parts[1].contains("<stream>"));
        assertEquals(variables + "\nthe loaded package exported again: the same", parts[2]);
    }

    @Test
    public void stylesheetMakesTheFiveElementsAndReportsTheMissingNameAndRunsTheStream() throws Exception {
        // xsl:use-package appears twice, and the second time it lacks the name attribute, so its
        // error is reported and the remaining elements are still made.
        assertEquals("StyleNodeFactoryEE made the principal module PrincipalStylesheetModuleEE and the accumulator registry AccumulatorRegistryEE\n"
                + "xsl:use-package: XSLUsePackage\nxsl:accept: XSLAccept\nxsl:override: XSLOverride\n"
                + "xsl:use-package: XSLUsePackage, error XTSE0010: Element must have an @name attribute\nxsl:expose: XSLExpose\n"
                + "xsl:stream: XSLStream, compiled into StreamInstr, run: read as a stream", Example.run("stylesheet", "examples/packages.xsl"));
    }
}
