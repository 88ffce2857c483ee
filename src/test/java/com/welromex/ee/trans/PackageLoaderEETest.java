/*
 * Checks the loader of exported packages by wrapping an XML fragment as the select of a global
 * variable in a minimal export, loading it, and either exporting the loaded select expression
 * again or returning the error message. Round-tripped text shows which attributes the loader kept,
 * and the messages show which inputs it refuses.
 */
package com.welromex.ee.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

/** The reading of an export: what is written is read back; elements that no loader reads, and variables out of scope, are refused. */
public class PackageLoaderEETest {

    /** "loaded" and the loaded variable exported again, or the error */
    private static String load(String select) {
        // The fragment becomes the only global variable, named Q{}v, inside the single component
        // with id 0 of package p.
        String export = "<package xmlns='http://ns.welromex.com/xslt/export' name='p'><co id='0'><globalVariable name='Q{}v'>"
                + select + "</globalVariable></co></package>";
        try {
            // A new configuration per call, so no loaded state carries over between cases.
            StylesheetPackage pack = new EnterpriseConfiguration().makePackageLoader().loadPackage(new StreamSource(new StringReader(export)));
            ExpressionPresenter out = new ExpressionPresenter();
            ((GlobalVariable) pack.getComponentIndex().values().iterator().next().getCode()).getSelectExpression().export(out);
            // Exporting what was loaded lets a test see which attributes survived the reading.
            return "loaded " + out;
        } catch (XPathException e) {
            // Only load errors are caught, so tests compare the message text directly.
            return e.getMessage();
        }
    }

    @Test
    public void aStreamKeepsItsValidationOrTypeThroughExportAndLoading() {
        String body = "<atomic role='href' val='examples/order.xml' type='xs:string'/><CopyOf role='body'><ContextItemExpression/></CopyOf>";
        // Only the start of the exported stream element is compared, so the attribute must come
        // back in the same form it was written.
        assertTrue(load("<stream validation='strict'>" + body + "</stream>").startsWith("loaded <stream validation=\"strict\">"));
        assertTrue(load("<stream type='Q{http://www.w3.org/2001/XMLSchema}string'>" + body + "</stream>")
                .startsWith("loaded <stream type=\"Q{http://www.w3.org/2001/XMLSchema}string\">"));
    }

    @Test
    public void unknownElementsAndUnboundVariablesAreRefused() {
        // The reference resolves because it sits inside the let that binds Q{}a.
        assertTrue(load("<let var='Q{}a'><empty/><varRef name='Q{}a'/></let>").startsWith("loaded"));
        // The let binds Q{}b, so the reference to Q{}a has no binding in scope.
        assertEquals("No variable Q{}a is in scope", load("<let var='Q{}b'><empty/><varRef name='Q{}a'/></let>"));
        assertEquals("Cannot load the expression mystery", load("<mystery/>"));
        assertEquals("Unknown comparer XYZ", load("<let var='Q{}a'><empty/><indexedLookup comp='XYZ'/></let>"));
    }
}
