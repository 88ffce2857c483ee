package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * Class TemplateInversion holds the results of analyzing a template rule for streamability. The actual work of
 * inverting the template is delegated to an Inversion object.
 */

public class TemplateInversion {

    private TemplateRule originalTemplate;
    private Inversion body;
    /**
     * Remains null until setStackFrame is called.
     */
    private SlotManager stackFrame = null;

    /**
     * Create a TemplateInversion for a given template.
     *
     * @param originalTemplate the original template; must be <b>invert()</b>ed to
     *                         create the body of the inverted template
     */

    public TemplateInversion(TemplateRule originalTemplate) {
        // body stays null until invert() succeeds. getWatch and explain both use it.
        this.originalTemplate = originalTemplate;
    }

    /**
     * Construct the dispatching structure for this inverted template.
     *
     * @param wm      the WatchManager that controls the process
     * @param result the output destination
     * @param context XPathContext
     * @return the Watch for the inverted body
     */
    public Watch getWatch(/*@NotNull*/ WatchManager wm,
                          Feed result, XPathContext context) throws XPathException {

        // Requires invert() to have completed.
        return body.getWatch(wm, result, context);
    }


    /**
     * Get the original template rule
     *
     * @return the original template rule
     */

    public TemplateRule getOriginalTemplate() {
        return originalTemplate;
    }

    /**
     * Invert the body.
     */

    public void invert() throws XPathException {
        try {
            body = Inversion.invertExpression(originalTemplate.getBody(), false);
        } catch (XPathException e) {
            // The error is rethrown so that the message says whether the template is guaranteed
            // streamable under the W3C rules. The original error code and dynamic context are
            // kept, and the location becomes the template rule.
            String frag = originalTemplate.isActuallyStreamable(false, null) ?
                    "although it is" : "and is not";
            XPathException e2 = new XPathException("Template rule cannot be streamed, " + frag +
                                                           " guaranteed streamable according to W3C rules. " +
                                                           e.getMessage());
            e2.setErrorCode(e.getErrorCodeLocalPart());
            e2.setLocator(originalTemplate);
            e2.setXPathContext(e.getXPathContext());
            throw e2;
        }
    }

    /**
     * Set the stack frame to be used for this template.
     *
     * @param frame stack frame object
     */

    public void setStackFrame(SlotManager frame) {
        stackFrame = frame;
    }

    /**
     * Get the stack frame, if one has been set.
     *
     * @return the stack frame object, if available; otherwise null
     */

    public SlotManager getStackFrame() {
        return stackFrame;
    }

    /**
     * Diagnostic output showing the expression tree
     * @param presenter destination for diagnostic output
     */
    public void explain(ExpressionPresenter presenter) {
        Expression exp = originalTemplate.getBody();
        presenter.emitAttribute("line", exp.getLocation().getLineNumber()+"");
        presenter.emitAttribute("module", exp.getSystemId());
        presenter.emitAttribute("streaming", "true");
        // The inverted form is written before the original body.
        body.explain(presenter);
        exp.export(presenter);
    }
}
