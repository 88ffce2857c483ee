package com.welromex.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.Example;
import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.update.XQueryParserEE;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

public class XQueryParserTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    @Test
    public void updateQueryJob() throws Exception {
        assertEquals("<shelf><book id=\"b1\"><title>First</title></book><book id=\"b2\"><title>Second</title></book>"
                        + "<book id=\"b3\"><title>Third</title></book></shelf>",
                Example.run("update-query", "examples/library.xml", "rename node ./library as \"shelf\""));
        assertEquals("<library/>", Example.run("update-query", "examples/library.xml",
                "copy $x := ./library modify delete nodes $x/book return $x"));
        assertEquals("<copy/>", Example.run("update-query", "examples/library.xml",
                "copy $c := ./library modify (rename node $c as \"copy\", delete nodes $c/book) return $c"));
        assertEquals("<library/>", Example.run("update-query", "examples/library.xml",
                "declare updating function local:f($n) { delete nodes $n }; local:f(./library/book)"));
    }

    private String updateError(String query) throws Exception {
        try {
            Example.run("update-query", "examples/library.xml", query);
            fail("ran: " + query);
            return null;
        } catch (XPathException e) {
            return e.getErrorCodeLocalPart();
        }
    }

    @Test
    public void targetsAreTypeChecked() throws Exception {
        assertEquals("XUTY0007", updateError("delete nodes \"abc\""));
        assertEquals("XUTY0005", updateError("insert node \"t\" into ./library/book"));
        assertEquals("XUTY0012", updateError("rename node ./library/book as \"volume\""));
    }

    @Test
    public void conflictingUpdatesOfOneQuery() throws Exception {
        assertEquals("XUDY0015", updateError("rename node ./library as \"a\", rename node ./library as \"b\""));
        assertEquals("XUDY0016", updateError("replace node ./library with \"a\", replace node ./library with \"b\""));
    }

    private String parseError(XQueryParser parser, String query) {
        try {
            parser.makeXQueryExpression(query, new QueryModule(config), config);
            fail("parsed: " + query);
            return null;
        } catch (XPathException e) {
            return e.getErrorCodeLocalPart() + " " + e.getMessage();
        }
    }

    @Test
    public void prologAndUpdateSyntax() throws Exception {
        XQueryParser updating = config.newExpressionParser("XQ", true, 31);
        QueryModule module = new QueryModule(config);
        updating.makeXQueryExpression("declare revalidation lax; delete node .", module, config);
        assertEquals(Validation.LAX, module.getRevalidationMode());
        assertTrue(parseError(updating.newParser(), "declare revalidation lax; declare revalidation skip; .").startsWith("XUST0003"));
        assertTrue(parseError(updating.newParser(), "declare revalidation loose; .").contains("'strict', 'lax', or 'skip'"));
        assertTrue(parseError(updating.newParser(), "insert node . in .").contains("into"));
        assertTrue(parseError(updating.newParser(), "declare function local:f($n) { delete nodes $n }; local:f(.)").startsWith("XUST0001"));

        XQueryParser plain = config.newExpressionParser("XQ", false, 31);
        assertTrue(parseError(plain, "declare revalidation lax; .").contains("non-updating query"));
        assertTrue(parseError(plain, "delete node .").startsWith("XPST0003"));
        assertTrue(parseError(plain, "declare updating function f(); .").startsWith("XPST0003"));
    }

    @Test
    public void permittedFunctionsAndReservedNamespaces() {
        XQueryParserEE p31 = (XQueryParserEE) config.newExpressionParser("XQ", true, 31);
        assertEquals(0x99, p31.getPermittedFunctions());
        assertEquals(0x99, p31.newParser().getPermittedFunctions());
        assertEquals(0x11, config.newExpressionParser("XQ", false, 30).getPermittedFunctions());
        assertEquals(1, config.newExpressionParser("XQ", false, 10).getPermittedFunctions());
        assertTrue(p31.isReservedInQuery(NamespaceConstant.MAP_FUNCTIONS));
        XQueryParserPE p30 = (XQueryParserPE) config.newExpressionParser("XQ", false, 30);
        assertTrue(!p30.isReservedInQuery(NamespaceConstant.MAP_FUNCTIONS) && p30.isReservedInQuery(NamespaceConstant.FN));
    }

    @Test
    public void higherOrderFunctionsNeedVersionThenLicence() throws Exception {
        XQueryParserPE p10 = (XQueryParserPE) config.newExpressionParser("XQ", false, 10);
        try {
            p10.parseNamedFunctionReference();
            fail();
        } catch (XPathException e) {
            assertEquals("XPST0003", e.getErrorCodeLocalPart());
        }
        try {
            config.newExpressionParser("XQ", true, 31).makeXQueryExpression("function($a) { $a }", new QueryModule(config), config);
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("higher-order functions"));
        }
    }
}
