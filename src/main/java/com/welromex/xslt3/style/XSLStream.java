/*
 * Compiles an xsl:stream element. prepareAttributes must run first, to turn the href attribute
 * into an attribute value template. compile then puts that template and the compiled body into a
 * StreamInstr, together with a new package and a new retained static context. It returns whatever
 * prepareForStreaming yields rather than the StreamInstr itself.
 */
package com.welromex.xslt3.style;

import com.welromex.ee.stream.StreamInstr;
import com.welromex.xslt3.instruct.Accumulator;

import java.util.ArrayList;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * xsl:stream: its body is evaluated with the document at the href, read as a stream, as context item. It compiles
 * into a StreamInstr, prepared for streaming (analysed and inverted).
 */
public class XSLStream extends StyleElement {

    private Expression href;

    public void prepareAttributes() throws XPathException {
        String hrefAtt = getAttributeValue("", "href");
        if (hrefAtt == null) {
            reportAbsence("href");
        }
        href = makeAttributeValueTemplate(hrefAtt);
    }

    public Expression compile(Compilation compilation) throws XPathException {
        // Each compile makes a package of its own, and the same package goes both into the static
        // context and into the streaming preparation.
        PackageData pack = new PackageData(compilation.getConfiguration());
        // The streamed document is read with Validation.STRIP, and the instruction is given an
        // empty list of accumulators.
        StreamInstr instr = new StreamInstr(href, compileSequenceConstructor(compilation), Validation.STRIP, null,
                new ArrayList<Accumulator>());
        RetainedStaticContext rsc = new RetainedStaticContext(compilation.getConfiguration(), Configuration.XSLT);
        rsc.setPackageData(pack);
        instr.setRetainedStaticContext(rsc);
        // The expression returned here, not instr, is what the stylesheet uses.
        return instr.prepareForStreaming(pack);
    }
}
