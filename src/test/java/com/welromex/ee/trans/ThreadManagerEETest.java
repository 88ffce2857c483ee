/*
 * Checks the pool that runs result-document tasks: tasks submitted to its completion service must
 * all finish before the wait for child threads returns, and a task that returns an error makes the
 * wait throw and leaves the executor shut down.
 */
package com.welromex.ee.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.saxon.trans.XPathException;

import org.junit.Test;

/** The thread manager of result documents: its pool, and the wait for every task. */
public class ThreadManagerEETest {

    @Test
    public void aLimitBelowOneStillRunsEveryTaskBeforeTheWaitEnds() throws XPathException {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // A thread limit of zero, below any usable pool size, still has to give a pool that runs
        // tasks.
        config.setConfigurationProperty(EnterpriseConfiguration.RESULT_DOCUMENT_THREADS, "0");
        ThreadManagerEE manager = config.makeThreadManager();
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 5; i++) {
            // Each task sleeps so it is still running when the wait starts, and counts through an
            // atomic integer because it runs on a pool thread.
            manager.getCompletionService().submit(() -> {
                Thread.sleep(20);
                done.incrementAndGet();
                return new Outcome<Boolean>(true);
            });
        }
        // The count is checked only after the wait, so all five must have finished by the time it
        // returns.
        manager.waitForChildThreads();
        assertEquals(5, done.get());
    }

    @Test
    public void aFailedTaskEndsTheWaitWithItsErrorAndThePoolIsShutDown() throws Exception {
        ThreadManagerEE manager = new EnterpriseConfiguration().makeThreadManager();
        // The outcome carries an exception instead of a value, which is what makes the wait fail.
        manager.getCompletionService().submit(() -> new Outcome<Boolean>(new IOException("no such folder")));
        try {
            manager.waitForChildThreads();
            fail();
        } catch (XPathException e) {
            // The error message is used as the assertion text, and the executor must already be
            // shut down when the exception reaches the caller.
            assertTrue(e.getMessage(), manager.getExecutorService().isShutdown());
        }
    }
}
