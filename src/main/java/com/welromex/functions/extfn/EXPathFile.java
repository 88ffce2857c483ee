/*
 * Gives the absolute native path, ending with a separator, of the directory that holds a file
 * named either by a file: URI or by a plain name.
 */
package com.welromex.functions.extfn;

import java.io.File;
import java.net.URI;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * The functions of the EXPath file module (namespace http://expath.org/ns/file) that other functions share.
 */
public class EXPathFile {

    /**
     * The directory that holds a file, as in file:parent: its native path, absolute, ending with a separator
     *
     * @param uri a file: URI, or a file name
     * @return the parent directory, or null if there is none
     * @throws XPathException FOFL9999 if the URI names no file
     */
    public static StringValue parent(String uri) throws XPathException {
        File file;
        try {
            URI u = new URI(uri);
            // No scheme means a native name such as data/a.xml. A URI with a scheme that File(URI)
            // rejects, such as http:, throws IllegalArgumentException and so becomes FOFL9999.
            file = u.getScheme() == null ? new File(uri) : new File(u);
        } catch (java.net.URISyntaxException | IllegalArgumentException e) {
            throw new XPathException("Not a file URI: " + uri, "FOFL9999");
        }
        // The path is made absolute first, so a bare name like a.xml gets the working directory as
        // its parent. Only a root has no parent, which gives null.
        File dir = file.getAbsoluteFile().getParentFile();
        return dir == null ? null : new StringValue(dir.getPath() + File.separator);
    }
}
