/*
 * Checks the schema validator through the JAXP interface: each test compiles a small schema body
 * wrapped in an xs:schema element, validates an instance, and compares the collected errors.
 * `errors` gathers every error reported by the schema factory or the validator into one list and
 * asserts that validation throws exactly when some error was reported. `assertErrors` then checks,
 * in order, that each error contains an expected fragment and that there are no others.
 */
package com.welromex.ee.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.ee.jaxp.SchemaFactoryImpl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import org.junit.Test;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** The rules the validators rest on, each checked on a small schema through the JAXP validator. */
public class ValidationRulesTest {

    /**
     * Left open; `errors` appends the schema body and the closing tag.
     */
    private static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>";

    /** Validates the document and returns the errors, each as "line: message". */
    private static List<String> errors(String schemaBody, String xml) throws Exception {
        // Warnings are dropped, and fatal errors go through the same path as errors, so all
        // reports land in one list as "line: message".
        List<String> errors = new ArrayList<String>();
        ErrorHandler collect = new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) {
                errors.add(e.getLineNumber() + ": " + e.getMessage());
            }

            public void fatalError(SAXParseException e) {
                error(e);
            }
        };
        SchemaFactoryImpl factory = new SchemaFactoryImpl();
        // The same handler is set on the factory and on the validator, so errors in the schema
        // itself are collected too.
        factory.setErrorHandler(collect);
        Validator v = factory.newSchema(new StreamSource(new StringReader(XS + schemaBody + "</xs:schema>"))).newValidator();
        v.setErrorHandler(collect);
        try {
            v.validate(new StreamSource(new StringReader(xml)));
            // A normal return must mean nothing was reported; an exception must come with at least
            // one report. Calling `errors` without checking its result is thus a test that the
            // instance is valid.
            assertTrue(errors.toString(), errors.isEmpty());
        } catch (SAXException e) {
            assertTrue(e.getMessage(), !errors.isEmpty());
        }
        return errors;
    }

    private static void assertErrors(List<String> errors, String... parts) {
        // The count must match exactly, so a further unexpected error fails the test.
        assertEquals(errors.toString(), parts.length, errors.size());
        for (int i = 0; i < parts.length; i++) {
            assertTrue(errors.get(i), errors.get(i).contains(parts[i]));
        }
    }

    private static final String SEQ = "<xs:element name='r'><xs:complexType><xs:sequence>"
            + "<xs:element name='a' maxOccurs='2'/><xs:choice><xs:element name='b'/><xs:element name='c'/></xs:choice>"
            + "</xs:sequence></xs:complexType></xs:element>";

    @Test
    public void sequenceAndChoiceOrderAndOccurrence() throws Exception {
        // Two a elements, the most allowed, then one branch of the choice.
        errors(SEQ, "<r><a/><a/><c/></r>");
        // A third a goes beyond maxOccurs 2, so the validator expects the choice next.
        assertErrors(errors(SEQ, "<r><a/><a/><a/><b/></r>"), "<a> is not allowed here. Expected: b, c");
        // Only one choice branch is allowed, so nothing may follow b.
        assertErrors(errors(SEQ, "<r><a/><b/><c/></r>"), "<c> is not allowed here. Expected: no further element");
        assertErrors(errors(SEQ, "<r>\n<b/></r>"), "2: In the content of element <r>, the element <b> is not allowed here. Expected: a");
        assertErrors(errors(SEQ, "<r><a/></r>"), "content of element <r> is incomplete. Expected: a, b, c");
        // Character data is refused because the content is element-only.
        assertErrors(errors(SEQ, "<r><a/>text<b/></r>"), "text is not allowed");
    }

    private static final String ALL = "<xs:element name='r'><xs:complexType><xs:all>"
            + "<xs:element name='a'/><xs:element name='b' minOccurs='0'/></xs:all></xs:complexType></xs:element>";

    @Test
    public void allGroupAnyOrderEachAtMostOnceRequiredPresent() throws Exception {
        // An all group accepts its elements in any order.
        errors(ALL, "<r><b/><a/></r>");
        assertErrors(errors(ALL, "<r><a/><a/></r>"), "<a> appears more than once");
        assertErrors(errors(ALL, "<r><b/></r>"), "the element <a> is missing");
    }

    @Test
    public void facetsOfDerivedSimpleTypes() throws Exception {
        String schema = "<xs:simpleType name='small'><xs:restriction base='xs:decimal'>"
                + "<xs:minInclusive value='1.5'/><xs:maxExclusive value='10'/><xs:totalDigits value='3'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='word'><xs:restriction base='xs:token'><xs:maxLength value='4'/>"
                + "<xs:pattern value='[a-z-[aeiou]]+|\\d'/></xs:restriction></xs:simpleType>"
                + "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='n' type='small' maxOccurs='9'/>"
                + "<xs:element name='w' type='word' maxOccurs='9'/><xs:element name='i' type='xs:byte' maxOccurs='9'/>"
                + "</xs:sequence></xs:complexType></xs:element>";
        // 1.5 sits on the inclusive minimum, the spaces around 9.99 are collapsed, the non-ASCII
        // decimal digit matches \d, and -128 is the smallest xs:byte.
        errors(schema, "<r><n>1.5</n><n> 9.99 </n><w>xyz</w><w>\u0663</w><i>-128</i></r>");
        // In document order: 1.4 is below the minimum, 10 hits the exclusive maximum, 1.555 has
        // four digits against three, "hello" has five characters, "bad" holds a vowel the
        // subtraction removes, "12" is more than one \d, and 128 is above the largest xs:byte.
        assertErrors(errors(schema, "<r><n>1.4</n><n>10</n><n>1.555</n><n>x</n>"
                        + "<w>hello</w><w>bad</w><w>12</w><i>128</i></r>"),
                "breaks the facet minInclusive", "breaks the facet maxExclusive", "more digits than totalDigits",
                "\"x\" is not a valid xs:decimal", "has length 5", "does not match the pattern", "does not match the pattern",
                "\"128\" is not a valid xs:byte");
    }

    private static final String TYPES = "<xs:complexType name='base'><xs:sequence><xs:element name='a'/></xs:sequence>"
            + "</xs:complexType><xs:complexType name='ext'><xs:complexContent><xs:extension base='base'><xs:sequence>"
            + "<xs:element name='b'/></xs:sequence><xs:attribute name='k' type='xs:int' use='required'/></xs:extension>"
            + "</xs:complexContent></xs:complexType><xs:complexType name='other'><xs:sequence/></xs:complexType>"
            + "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='e' type='base' maxOccurs='9'/>"
            + "<xs:element name='f' type='base' block='extension' minOccurs='0'/>"
            + "<xs:element name='n' type='xs:int' nillable='true' maxOccurs='9'/><xs:element name='m' type='xs:int' minOccurs='0'/>"
            + "</xs:sequence></xs:complexType></xs:element>";
    private static final String XSI = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";

    @Test
    public void xsiTypeSelectsDerivedTypeOnlyWhenDerivedAndNotBlocked() throws Exception {
        // ext extends base, so it may replace base when the required k is present and content a, b
        // is complete.
        errors(TYPES, "<r" + XSI + "><e><a/></e><e xsi:type='ext' k='1'><a/><b/></e><n>1</n></r>");
        // Four errors in order: ext without k lacks the attribute and needs b, other is not
        // derived from base, and f blocks extension.
        assertErrors(errors(TYPES, "<r" + XSI + "><e xsi:type='ext'><a/></e><e xsi:type='other'/>"
                        + "<f xsi:type='ext' k='1'><a/><b/></f><n>1</n></r>"),
                "must have the attribute @k", "content of element <e> is incomplete. Expected: b",
                "xsi:type is not validly derived", "xsi:type is not validly derived");
    }

    @Test
    public void nilAllowedOnlyOnNillableElementsAndOnlyWhenEmpty() throws Exception {
        // A nillable element with xsi:nil and no content is valid.
        errors(TYPES, "<r" + XSI + "><e><a/></e><n xsi:nil='true'/></r>");
        // n is nillable but not empty; m is not nillable at all.
        assertErrors(errors(TYPES, "<r" + XSI + "><e><a/></e><n xsi:nil='true'>5</n><m xsi:nil='true'>5</m></r>"),
                "has xsi:nil=\"true\", so it must be empty", "its declaration is not nillable");
    }

    @Test
    public void wildcardsValidateLaxlyOrSkipAndStrictRootNeedsDeclaration() throws Exception {
        String schema = "<xs:element name='g' type='xs:int'/><xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:any processContents='lax' maxOccurs='9'/><xs:element name='s'><xs:complexType><xs:sequence>"
                + "<xs:any processContents='skip' maxOccurs='9'/></xs:sequence></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element>";
        // Lax content is checked only where a declaration exists: free has none, g is a valid int,
        // and the skip wildcard inside s ignores its content.
        errors(schema, "<r><free><x/></free><g>3</g><s><g>not an int</g></s></r>");
        // Under lax processing the global g is validated, while q under the skip wildcard is not.
        assertErrors(errors(schema, "<r><g>x</g><s><q/></s></r>"), "\"x\" is not a valid xs:int");
        // The root has no declaration, and the root is validated strictly.
        assertErrors(errors(schema, "<undeclared/>"), "no element declaration available");
    }

    @Test
    public void idsAreUniqueAndIdrefsResolve() throws Exception {
        String schema = "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='p' maxOccurs='9'>"
                + "<xs:complexType><xs:attribute name='id' type='xs:ID'/><xs:attribute name='ref' type='xs:IDREF'/>"
                + "</xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element>";
        // An IDREF may refer to an ID that appears later in the document.
        errors(schema, "<r><p ref='b'/><p id='b'/></r>");
        // The repeated ID is reported before the unresolved IDREF.
        assertErrors(errors(schema, "<r><p id='a'/><p id='a'/><p ref='c'/></r>"), "ID value \"a\" is not unique",
                "IDREF value \"c\" does not match any ID");
    }
}
