/*
 * Counts tasks that were submitted through submit but not yet retrieved through take, so a caller
 * can keep calling take while hasUncompletedTasks is true. The counter is atomic, so it can be
 * used from several threads.
 */
package com.welromex.ee.trans;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A completion service that counts the tasks submitted and not yet taken, so that a caller can wait until each
 * task it submitted has been taken.
 *
 * @param <V> the type of the tasks' results
 */
public class CountingCompletionService<V> extends ExecutorCompletionService<V> {

    /**
     * Incremented before a task reaches the executor, decremented after take returns one. A task
     * that has finished but not been taken still counts.
     */
    private final AtomicInteger uncompleted = new AtomicInteger();

    public CountingCompletionService(Executor executor) {
        super(executor);
    }

    public Future<V> submit(Callable<V> task) {
        uncompleted.incrementAndGet();
        // Counted before it is handed on, so a task that completes at once is never taken while
        // still uncounted.
        return super.submit(task);
    }

    public Future<V> take() throws InterruptedException {
        Future<V> f = super.take();
        // take blocks until a task completes; if it is interrupted it throws before this line, and
        // the count is left unchanged.
        uncompleted.decrementAndGet();
        return f;
    }

    /**
     * Say whether a task submitted has not been taken yet
     */
    public boolean hasUncompletedTasks() {
        return uncompleted.get() > 0;
    }
}
