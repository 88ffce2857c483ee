package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.trans.XPathException;

/**
 * This class is used to wait for the child threads associated with xsl:result-document to
 * finish.
 */

public class ThreadManagerEE extends XPathContextMajor.ThreadManager {
    /**
     * These fields used in parallel xsl:result-document processing
     */
    private ExecutorService executorService = null;
    private CountingCompletionService<Outcome<Boolean>> completionService = null;

    /**
     * Constructor
     * @param config the Saxon configuration
     */
    public ThreadManagerEE(EnterpriseConfiguration config) {
        // A limit of zero or less is raised to 1, because a fixed pool needs at least one thread.
        int threads = config.getResultDocumentThreadsLimit();
        if (threads < 1) {
            threads = 1;
        }
        // Create a fixed pool of worker threads for writing result documents
        executorService = Executors.newFixedThreadPool(threads);
        ((ThreadPoolExecutor) executorService).
                setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // Tasks that the pool rejects run on the submitting thread, under the caller-runs policy
        // set above, rather than failing.
        completionService = new CountingCompletionService<Outcome<Boolean>>(executorService);
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public CountingCompletionService<Outcome<Boolean>> getCompletionService() {
        return completionService;
    }

    /**
     * Wait for any child threads started by this transformation (using xsl:result-document).
     * This allows these threads to write their results to the nominated URIs, and report errors.
     *
     * @throws XPathException if one or more threads have failed
     */

    public void waitForChildThreads() throws XPathException {

        try {
            // Takes finished tasks in completion order. The first failed outcome ends the wait and
            // is rethrown as an XPathException.
            while (completionService.hasUncompletedTasks()) {
                Future<Outcome<Boolean>> result = completionService.take();
                Outcome<Boolean> outcome = result.get();
                if (!outcome.isSuccess()) {
                    Exception e = outcome.getException();
                    throw XPathException.makeXPathException(e);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new XPathException(e);
        } catch (ExecutionException e) {
            e.printStackTrace();
            throw new XPathException(e);
        } finally {
            // Shut down the thread pool, also when a task failed, so that its threads end
            executorService.shutdown();
        }

        // Wait for any last threads to finish
        boolean finished = false;
        try {
            // Waits at most 10 seconds after shutdown. Tasks still running then cause an error
            // rather than an unbounded wait.
            finished = executorService.awaitTermination(10, TimeUnit.SECONDS);
            if (!finished) {
                throw new XPathException("Some child xsl:result-document threads have not finished");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new XPathException(e);
        }
    }

}
