package com.welromex.ee.config;

import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.ee.packages.PrincipalStylesheetModuleEE;
import com.welromex.ee.packages.XSLAccept;
import com.welromex.ee.packages.XSLExpose;
import com.welromex.ee.packages.XSLOverride;
import com.welromex.ee.packages.XSLUsePackage;
import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.xslt3.style.XSLStream;

import net.sf.saxon.Configuration;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.NodeImpl;

/**
 * Enterprise Edition factory for creating style element objects (used in stylesheet compilation)
 */

public class StyleNodeFactoryEE extends StyleNodeFactoryPE {

    /**
     * Constructor
     * @param config the Saxon Configuration
     * @param compilation the prevailing Compilation object, representing the overall compilation session
     */

    public StyleNodeFactoryEE(Configuration config, Compilation compilation) {
        super(config, compilation);
    }

    /**
     * Create an AccumulatorRegistry object
     * @return an AccumulatorRegistryEE object
     */
    public AccumulatorRegistryEE makeAccumulatorManager(){
        // Each call returns a new registry.
        return new AccumulatorRegistryEE();
    }

    /**
     * Create a StyleElement object corresponding to a given element in the XSLT stylesheet.
     * The EE-only elements are created when the XSLT processor version is 3.0 or later.
     *
     * @param fingerprint  The fingerprint of the element name, used to determine the name of the element
     * @param parent       The NodeImpl representing the parent element in the stylesheet tree
     * @return StyleElement the constructed StyleElement
     */
    @Override
    protected StyleElement makeXSLElement(int fingerprint, NodeImpl parent) {
        // EE-only elements are recognised only for version 3.0 or later. Below that, every
        // fingerprint goes to the superclass.
        if (getXsltProcessorVersion() >= 30) {
            // Each listed fingerprint maps to its EE element class. Any other fingerprint falls
            // through to the superclass factory.
            switch (fingerprint) {
                case 128:
                    return new XSLAccept();
                case 152:
                    return new XSLExpose();
                case 186:
                    return new XSLOverride();
                case 196:
                    return new XSLStream();
                case 204:
                    return new XSLUsePackage();
                default:
                    return super.makeXSLElement(fingerprint, parent);
            }
        } else {
            return super.makeXSLElement(fingerprint, parent);
        }

    }

    /**
     * Create the principal stylesheet module for a package
     * @param node the XSLPackage node
     * @return an instance of PrincipalStylesheetModuleEE
     * @throws XPathException if the module can't be created
     */
    @Override
    public PrincipalStylesheetModule newPrincipalModule(XSLPackage node) throws XPathException {
        // This always returns the EE module, whatever the package node contains.
        return new PrincipalStylesheetModuleEE(node);
    }
}
