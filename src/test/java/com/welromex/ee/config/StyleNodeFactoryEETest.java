/*
 * Parses a package element whose only child is xsl:accept, using a style node factory made for a
 * given processor version, and checks which kind of node the factory makes. For version 20 the
 * factory makes a plain element; for version 30 it makes a style element, which must then fail
 * validation with XTSE0010 because accept is not inside use-package.
 */
package com.welromex.ee.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Sender;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;

import org.junit.Test;

/** The elements that the factory makes, by processor version, and the checks of their place. */
public class StyleNodeFactoryEETest {

    /**
     * Each call builds its own configuration and returns the accept element: the first child of
     * the package element, which is itself the first child of the root.
     */
    private static NodeInfo accept(int version) throws XPathException {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        LinkedTreeBuilder builder = new LinkedTreeBuilder(config.makePipelineConfiguration());
        builder.setNodeFactory(config.makeStyleNodeFactory(new Compilation(config, version)));
        Sender.send(new StreamSource(new StringReader("<xsl:package xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:accept component='mode' names='*' visibility='public'/></xsl:package>")), builder, new ParseOptions());
        return builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD).next().iterateAxis(AxisInfo.CHILD).next();
    }

    @Test
    public void anXslt3ElementIsMadeForVersion30OnlyAndAcceptOutsideUsePackageIsAnError() throws XPathException {
        assertEquals("ElementImpl", accept(20).getClass().getSimpleName());
        StyleElement accept = (StyleElement) accept(30);
        // Attribute preparation sits outside the try, so an error there fails the test; only
        // validate is expected to throw.
        accept.prepareAttributes();
        try {
            accept.validate();
            fail();
        } catch (XPathException e) {
            assertEquals("XTSE0010", e.getErrorCodeLocalPart());
        }
    }
}
