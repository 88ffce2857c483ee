/*
 * Evaluates an action for each item of a focus in parallel and hands back the results in focus
 * order. The first next starts a fixed pool of daemon threads. fill submits tasks for the coming
 * items into a FIFO deque, and next waits on the oldest task and streams its list of items. The
 * pool is shut down when the focus runs out or a task fails.
 */
package com.welromex.ee.optim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * The items of an action evaluated once for each item of the context's focus, each on a thread of a pool: a few items
 * ahead of the one being read are evaluated at the same time, and their results are returned in the order of the
 * focus.
 */
public class MultithreadedContextMappingIterator implements SequenceIterator {

    private final Expression action;
    private final XPathContext context;
    /**
     * Captured at construction; items are taken straight from it, so the context's own focus
     * advances as this iterator reads.
     */
    private final FocusIterator focus;
    private final int threads;
    private ExecutorService pool;
    private final Deque<Future<List<Item>>> pending = new ArrayDeque<Future<List<Item>>>();
    /**
     * The items of the oldest finished task, being streamed; null before the first read.
     */
    private Iterator<Item> current;

    /**
     * @param action  the expression evaluated for each item
     * @param context the context whose focus gives the items
     * @param threads the number of threads; fewer than one means one
     */
    public MultithreadedContextMappingIterator(Expression action, XPathContext context, int threads) {
        this.action = action;
        this.context = context;
        this.focus = context.getCurrentIterator();
        this.threads = Math.max(1, threads);
    }

    public Item next() throws XPathException {
        if (pool == null) {
            // Daemon threads cannot keep the JVM alive if the iterator is abandoned without being
            // closed.
            pool = Executors.newFixedThreadPool(threads, r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
        }
        // Loops past actions that gave empty results, refilling each time so that the look-ahead
        // stays full.
        while (current == null || !current.hasNext()) {
            fill();
            if (pending.isEmpty()) {
                close();
                return null;
            }
            try {
                // get blocks until the oldest task ends, so the order follows the focus however
                // the tasks finish.
                current = pending.removeFirst().get().iterator();
            } catch (InterruptedException e) {
                close();
                throw new XPathException(e);
            } catch (ExecutionException e) {
                close();
                // An XPathException thrown by the action is rethrown unchanged; anything else is
                // wrapped.
                throw e.getCause() instanceof XPathException ? (XPathException) e.getCause() : new XPathException(e.getCause());
            }
        }
        return current.next();
    }

    /** Start the evaluation for the next items, up to two for each thread. */
    private void fill() throws XPathException {
        // With 4 threads, up to 8 items are in flight ahead of the reader.
        while (pending.size() < 2 * threads) {
            Item item = focus.next();
            if (item == null) {
                return;
            }
            XPathContext c = context.newMinorContext();
            // Read right after focus.next(), so each task sees the position of its own item.
            c.setCurrentIterator(new ManualIterator(item, focus.position()));
            pending.addLast(pool.submit(() -> {
                List<Item> items = new ArrayList<Item>();
                SequenceIterator iter = action.iterate(c);
                for (Item i; (i = iter.next()) != null; ) {
                    items.add(i);
                }
                return items;
            }));
        }
    }

    public void close() {
        if (pool != null) {
            // Interrupts running tasks and keeps queued tasks from starting.
            pool.shutdownNow();
        }
    }
}
