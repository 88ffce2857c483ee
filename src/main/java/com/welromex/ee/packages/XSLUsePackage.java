package com.welromex.ee.packages;

import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * xsl:use-package: the package used, by its name and (optionally) the versions accepted.
 */
public class XSLUsePackage extends StyleElement {

    private String packageName;
    private String packageVersion;

    public void prepareAttributes() throws XPathException {
        packageName = getAttributeValue("", "name");
        packageVersion = getAttributeValue("", "package-version");
        if (packageName == null) {
            reportAbsence("name");
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageVersion() {
        return packageVersion == null ? "*" : packageVersion;
    }
}
