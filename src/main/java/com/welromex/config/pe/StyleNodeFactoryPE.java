/*
 * Creates stylesheet elements just as the host's StyleNodeFactory does, passing the configuration
 * and compilation straight to it.
 */
package com.welromex.config.pe;

import net.sf.saxon.Configuration;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;

/**
 * The factory of stylesheet elements of the professional edition, which the enterprise factory extends.
 */
public class StyleNodeFactoryPE extends StyleNodeFactory {

    /**
     * Adds no behaviour of its own; every element is still made by the host factory.
     */
    public StyleNodeFactoryPE(Configuration config, Compilation compilation) {
        super(config, compilation);
    }
}
