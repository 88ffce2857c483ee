package com.welromex.ee.trans;

import static org.junit.Assert.assertEquals;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.XPathException;

import org.junit.Test;

/** The reading of an export: the elements that no loader reads, and variables out of scope, are refused. */
public class PackageLoaderEETest {

    private static String load(String select) {
        String export = "<package xmlns='http://ns.welromex.com/xslt/export' name='p'><co id='0'><globalVariable name='Q{}v'>"
                + select + "</globalVariable></co></package>";
        try {
            new EnterpriseConfiguration().makePackageLoader().loadPackage(new StreamSource(new StringReader(export)));
            return "loaded";
        } catch (XPathException e) {
            return e.getMessage();
        }
    }

    @Test
    public void unknownElementsAndUnboundVariablesAreRefused() {
        assertEquals("loaded", load("<let var='Q{}a'><empty/><varRef name='Q{}a'/></let>"));
        assertEquals("No variable Q{}a is in scope", load("<let var='Q{}b'><empty/><varRef name='Q{}a'/></let>"));
        assertEquals("Cannot load the expression mystery", load("<mystery/>"));
        assertEquals("Unknown comparer XYZ", load("<let var='Q{}a'><empty/><indexedLookup comp='XYZ'/></let>"));
    }
}
