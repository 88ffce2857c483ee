// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ResultDocument: xsl:result-document, its content
// serialized as a document to the file that href names (resolved against the static base URI).
package net.sf.saxon.expr.instruct;

import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.trans.XPathException;

public class ResultDocument extends Instruction {

    private final Operand hrefOp;
    private final Operand contentOp;

    public ResultDocument(Expression href, Expression content) {
        hrefOp = new Operand(this, href, OperandRole.INSPECT);
        contentOp = new Operand(this, content, OperandRole.ABSORB);
    }

    public Iterable<Operand> operands() {
        return operandList(hrefOp, contentOp);
    }

    public Expression getHref() {
        return hrefOp.getChildExpression();
    }

    public boolean isResolveAgainstStaticBase() {
        return true;
    }

    /** The serialization properties: the stand-in's serializer takes none. */
    public Properties gatherOutputProperties(XPathContext context) {
        // Always empty in this stub, so method, indent and the other serialization attributes are
        // ignored; Saxon builds these properties from the instruction's own attributes and the
        // output definition it names.
        return new Properties();
    }

    public ParseOptions getValidationOptions() {
        return new ParseOptions();
    }

    /** The result for the href, made by the resolver. */
    public static Result getResult(Expression href, String baseURI, XPathContext context, OutputURIResolver resolver,
                                   boolean resolveAgainstStaticBase) throws XPathException {
        try {
            return resolver.resolve(href.evaluateItem(context).getStringValue(), resolveAgainstStaticBase ? baseURI : null);
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }
    }

    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        OutputURIResolver resolver = context.getController().getOutputURIResolver().newInstance();
        // Nothing here checks whether two result documents write to the same URI; Saxon raises
        // XTDE1490 for that.
        Result result = getResult(getHref(), getStaticBaseURIString(), context, resolver, true);
        SequenceReceiver out = context.getConfiguration().getSerializerFactory().getReceiver(result,
                context.getController().makePipelineConfiguration(), gatherOutputProperties(context));
        XPathContext c = context.newMinorContext();
        c.setReceiver(out);
        ((XPathContextMajor) c).setCurrentOutputUri(result.getSystemId());
        out.open();
        out.startDocument(0);
        contentOp.getChildExpression().process(c);
        out.endDocument();
        out.close();
        try {
            resolver.close(result);
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }
        return null;
    }

    public Expression copy() {
        return new ResultDocument(getHref().copy(), contentOp.getChildExpression().copy());
    }
}
