/*
 * Checks that a PushToPull iterator delivers what its expression outputs in order, keeps returning
 * null after the end, and turns any failure on the producing side into an XPathException thrown
 * from next().
 */
package com.welromex.ee.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

/** Pull mode: an expression pushed on another thread, its items read through the queue. */
public class PushToPullTest {

    private final XPathContext context = new Controller(new EnterpriseConfiguration()).newXPathContext();

    @Test
    public void itemsArriveInOrderThenTheEnd() throws XPathException {
        SequenceIterator iter = new PushToPull(new Block(new Expression[]{new StringLiteral("a"), new StringLiteral("b")}),
                context).getIterator();
        assertEquals("a", iter.next().getStringValue());
        assertEquals("b", iter.next().getStringValue());
        // After the end, further calls go on returning null rather than failing.
        assertNull(iter.next());
        assertNull(iter.next());
    }

    /**
     * The timeout stops the test if the reader waits forever for items after the producer has
     * failed.
     */
    @Test(timeout = 10000)
    public void errorOfThePushedExpressionIsRaisedByTheReader() throws XPathException {
        Expression failing = new StringLiteral("a") {
            public void process(XPathContext context) throws XPathException {
                // "a" is written before the failure, so the error may reach the reader on the
                // first or the second next(); both calls sit inside the try.
                super.process(context);
                throw new XPathException("failed", "FOER0000");
            }
        };
        SequenceIterator iter = new PushToPull(failing, context).getIterator();
        try {
            iter.next();
            iter.next();
            fail("no error");
        } catch (XPathException e) {
            assertEquals("FOER0000", e.getErrorCodeLocalPart());
        }
        Expression broken = new StringLiteral("a") {
            public void process(XPathContext context) {
                // An unchecked exception reaches the reader wrapped in an XPathException whose
                // cause is the original.
                throw new IllegalStateException("broken");
            }
        };
        try {
            new PushToPull(broken, context).getIterator().next();
            fail("no error");
        } catch (XPathException e) {
            assertEquals("broken", e.getCause().getMessage());
        }
    }
}
