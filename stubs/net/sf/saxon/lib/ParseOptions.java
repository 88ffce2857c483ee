// Stand-in for the host engine's class net.sf.saxon.lib.ParseOptions.
package net.sf.saxon.lib;

import org.xml.sax.XMLReader;

public class ParseOptions {

    private XMLReader xmlReader;

    public XMLReader getXMLReader() {
        return xmlReader;
    }
}
