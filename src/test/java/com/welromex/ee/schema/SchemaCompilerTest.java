/*
 * Checks which errors the schema compiler reports for faulty schema documents, and checks that it
 * reads further files through xs:include and xs:import. Schemas are fed as strings or files
 * through one compile helper. The helper installs an ErrorListener that records each error as its
 * line number and message, then adds the message of the SchemaException thrown at the end, so the
 * last entry of a list is the overall summary. The recorded errors follow the order in which the
 * compiler finds them, not the line order of the input.
 */
package com.welromex.ee.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welromex.config.EnterpriseConfiguration;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

import org.junit.Test;

/** The checks made while a schema is compiled, and the reading of included and imported documents. */
public class SchemaCompilerTest {

    /**
     * The opening of a schema element is left unclosed so each test can add attributes such as
     * targetNamespace before writing the closing bracket.
     */
    private static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'";

    /** Compiles the schema; returns the errors as "line: message", the last entry being the final message. */
    private static List<String> compile(Source source, List<PreparedSchema> result) {
        List<String> errors = new ArrayList<String>();
        // A fresh configuration on every call keeps compiled components from passing between
        // tests.
        SchemaCompiler compiler = new EnterpriseConfiguration().makeSchemaCompiler();
        compiler.setErrorListener(new ErrorListener() {
            // Warnings are dropped, so only errors and fatal errors are counted.
            public void warning(TransformerException e) {
            }

            public void error(TransformerException e) {
                // The line comes from the locator, so a schema written as one string has its lines
                // counted by the \n breaks inside it.
                errors.add(e.getLocator().getLineNumber() + ": " + e.getMessage());
            }

            public void fatalError(TransformerException e) {
                // Fatal errors are recorded the same way as ordinary errors.
                error(e);
            }
        });
        try {
            // On success the compiled schema is passed back through result, because the return
            // value carries the errors.
            result.add(compiler.compile(source));
        } catch (SchemaException e) {
            // Compilation ends with a SchemaException when errors were found, and its message
            // becomes the last entry.
            errors.add(e.getMessage());
        }
        return errors;
    }

    private static List<String> compile(String xsd) {
        // Any compiled schema is discarded here; only the errors matter to the tests that pass
        // strings.
        return compile(new StreamSource(new StringReader(xsd)), new ArrayList<PreparedSchema>());
    }

    @Test
    public void documentErrorsAreCountedWithTheirLines() {
        List<String> errors = compile(XS + ">\n<xs:element name='a' typo='1'/>\n<xs:element name='a'/>\n"
                + "<xs:simpleType name='l'><xs:list itemType='xs:int'/></xs:simpleType>\n"
                + "<xs:complexType name='c'><xs:sequence><xs:element name='b' minOccurs='2' maxOccurs='1'/>"
                + "</xs:sequence></xs:complexType></xs:schema>");
        // Four errors plus the summary message.
        assertEquals(errors.toString(), 5, errors.size());
        assertTrue(errors.get(0).startsWith("2: Attribute @typo is not allowed on xs:element"));
        assertTrue(errors.get(1).startsWith("4: xs:list is not supported"));
        assertTrue(errors.get(2).startsWith("3: Duplicate global element declaration a"));
        assertTrue(errors.get(3).startsWith("5: minOccurs must not be greater than maxOccurs"));
        // The summary counts the four entries before it.
        assertEquals("4 errors were found while processing the schema", errors.get(4));
    }

    @Test
    public void facetValuesMustSuitTheBaseType() {
        List<String> errors = compile(XS + "><xs:simpleType name='n'><xs:restriction base='xs:int'>\n"
                + "<xs:maxInclusive value='abc'/><xs:pattern value='[a'/></xs:restriction></xs:simpleType>\n"
                + "<xs:simpleType name='s'><xs:restriction base='xs:string'><xs:minInclusive value='a'/>"
                + "</xs:restriction></xs:simpleType></xs:schema>");
        // Three facet errors plus the summary, whose text is not checked here.
        assertEquals(errors.toString(), 4, errors.size());
        assertTrue(errors.get(0).startsWith("2: Invalid value for facet maxInclusive"));
        assertTrue(errors.get(1).startsWith("2: Invalid regular expression"));
        // This is a separate error from an invalid value: the facet does not apply to xs:string at
        // all.
        assertTrue(errors.get(2).startsWith("3: The facet minInclusive does not apply to xs:string"));
    }

    @Test
    public void includedAndImportedDocumentsAreRead() throws Exception {
        // Real files are needed because schemaLocation in include and import is resolved against
        // the location of the including document.
        Path dir = Files.createTempDirectory("xsd");
        Files.write(dir.resolve("main.xsd"), (XS + " targetNamespace='urn:m' xmlns:m='urn:m' xmlns:o='urn:o'>"
                + "<xs:include schemaLocation='inc.xsd'/><xs:import namespace='urn:o' schemaLocation='o.xsd'/>"
                + "<xs:element name='r' type='m:t'/><xs:complexType name='t'><xs:sequence><xs:element ref='o:x'/>"
                + "<xs:group ref='m:g'/></xs:sequence></xs:complexType></xs:schema>").getBytes("UTF-8"));
        // inc.xsd has no target namespace, so the group it declares takes urn:m from main.xsd,
        // which is why main can refer to m:g. inc.xsd also includes main.xsd back, and the compile
        // must still give no errors.
        Files.write(dir.resolve("inc.xsd"), (XS + "><xs:group name='g'><xs:sequence><xs:element name='y'/>"
                + "</xs:sequence></xs:group><xs:include schemaLocation='main.xsd'/></xs:schema>").getBytes("UTF-8"));
        Files.write(dir.resolve("o.xsd"), (XS + " targetNamespace='urn:o'><xs:element name='x'/></xs:schema>").getBytes("UTF-8"));
        List<PreparedSchema> result = new ArrayList<PreparedSchema>();
        List<String> errors = compile(new StreamSource(new File(dir.toFile(), "main.xsd")), result);
        assertTrue(errors.toString(), errors.isEmpty());
        // One compiled schema holds the components of all three documents; the type t lies in
        // urn:m.
        UserComplexType t = (UserComplexType) result.get(0).getSchemaType(new StructuredQName("", "urn:m", "t"));
        assertNotNull(result.get(0).getElementDecl(new StructuredQName("", "urn:o", "x")));
        // The content automaton of t must expect x at its start, which shows that the reference to
        // the imported element was resolved.
        assertTrue(t.getAutomaton().getExpected(t.getAutomaton().getInitialStates()).contains("x"));
    }
}
