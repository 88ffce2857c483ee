/*
 * Streams xsl:result-document as a parent constructor whose feed opens a serializer destination
 * before the content and closes it afterwards. processLeft resolves the href, builds a receiver
 * from the computed output properties and starts a document; content events then flow into that
 * receiver. processRight ends and closes the document and, when a resolver was used, releases the
 * result through it. The resolver and result fields carry state between the two steps, so
 * processLeft must run first.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.trans.XPathException;

public class ResultDocumentAdjunct extends ParentConstructorAdjunct implements FeedMaker {
    @Override
    public FeedMaker getFeedMaker(int childNumber) {
        // The same feed maker serves every child number.
        return this;
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new ResultDocumentFeed(getExpression(), out, context);
    }

    public static class ResultDocumentFeed extends ComplexNodeEventFeed {
        private OutputURIResolver resolver;
        private Result result;

        public ResultDocumentFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        protected void processLeft(XPathContext context) throws XPathException {

        ResultDocument instr = (ResultDocument)getExpression();
        // A non-zero temporary output state means the instruction is running inside another
        // instruction's temporary output; it is rejected with XTDE1480, naming that instruction.
        if (context.getTemporaryOutputState() != 0) {
            XPathException err = new XPathException("Cannot execute xsl:result-document while evaluating xsl:" + context.getNamePool().getDisplayName(context.getTemporaryOutputState()));
            err.setErrorCode("XTDE1480");
            err.setLocator(instr.getLocation());
            throw err;
        }
        Controller controller = context.getController();
        assert controller != null;

        XPathContext minorContext = context.newMinorContext();

        // Calculate the effective href property

        Expression href = instr.getHref();

        // A resolver is obtained only when an href is present; without one, resolver stays null
        // and processRight skips the close.
        resolver = href == null ? null : controller.getOutputURIResolver().newInstance();

        result = ResultDocument.getResult(
                href, instr.getStaticBaseURIString(), context,
                resolver, instr.isResolveAgainstStaticBase());

        SerializerFactory serializerFactory = minorContext.getConfiguration().getSerializerFactory();
        Properties computedLocalProps = instr.gatherOutputProperties(context);
        computedLocalProps.getProperty("{http://saxon.sf.net/}next-in-chain");
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setHostLanguage(50);

        SequenceReceiver out = serializerFactory.getReceiver(result, pipe, computedLocalProps);
        // Wrapped so the instruction's validation options apply to the content written.
        out = ComplexContentOutputter.makeComplexContentReceiver(out, instr.getValidationOptions());
        minorContext.setReceiver(out);
        out.open();
        out.startDocument(0);

   		// From here on, the feed's content events go to the serializer receiver.
   		setReceiver(out);
        }

        protected void processRight(XPathContext context) throws XPathException {
      		SequenceReceiver out = getReceiver();
            try {
                out.endDocument();
            } catch (XPathException e) {
                e.setXPathContext(context);
                throw e;
            }

            out.close();

            if (resolver != null) {
                try {
                    resolver.close(result);
                } catch (TransformerException e) {
                    // A TransformerException from the resolver is rethrown as an XPathException.
                    throw XPathException.makeXPathException(e);
                }
            }
        }
    }
}
