/*
 * Gives a package's principal module its own enterprise-edition class, which adds no state and
 * passes the package element to the superclass.
 */
package com.welromex.ee.packages;

import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.XSLPackage;

/**
 * The principal module of a package compiled by the enterprise edition.
 */
public class PrincipalStylesheetModuleEE extends PrincipalStylesheetModule {

    public PrincipalStylesheetModuleEE(XSLPackage node) {
        super(node);
    }
}
