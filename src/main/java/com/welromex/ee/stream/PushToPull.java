package com.welromex.ee.stream;

import com.welromex.ee.trans.Outcome;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * This class implements a run-time iterator over the outcome of a pushed
 * stream of data. It maintains a thread, which executes the pushed expression.
 * The communication between threads is performed using a BlockingQueue with
 * a size limit of 50.
 */
public class PushToPull {

	/** The expression for pushing */
	private Expression expression;

	/** The context for evaluating the expression */
	private XPathContext context;

	/** Interthread queue for communication */
	private final BlockingQueue<Outcome<Item>> queue = new ArrayBlockingQueue<>(50);

	/** Special object to denote end-of-stream */
	private final Item stopper = new StringValue("finished");

	/**
	 * Initialize (during execution of the input expression instruction)
	 * @param expr  the pushed expression
	 * @param context  the dynamic context for evaluating it (typically, the
	 * context for evaluating the pulled expression)
	 */

	public PushToPull(Expression expr, XPathContext context) {
		expression = expr;
		this.context = context;
	}

	/**
	 * The QueueWriter receives pushed output from the thread that is running
	 * the pushed expression and puts it onto the interthread queue.
	 */

	private class QueueWriter extends SequenceWriter {

		public QueueWriter(PipelineConfiguration pipe) {
			super(pipe);
		}

		/**
		 * Receive one item of output. This is put onto the queue. If the queue
		 * is full, then this method will block. The method can be used both for
		 * atomic values and for nodes.
		 * @param item  the item to be written to the output sequence
		 * @throws XPathException (a QuitParsingException) if the thread is interrupted.
		 * Errors from the pushed expression are communicated through a separate
		 * error channel.
		 */

		@Override
		public void write(Item item) throws XPathException {
			// Checking before the put lets an interrupt from close() stop the producer even when
			// the queue still has room and the put would not block.
			if (Thread.currentThread().isInterrupted()) {
				throw new QuitParsingException();
			}
			try {
				queue.put(new Outcome<>(item));  // blocking put
			} catch (InterruptedException e) {
				throw new QuitParsingException();
			}
		}

		/**
		 * Signal an error condition to the consumer
		 * @param exception the error condition
		 */

		public void notify(XPathException exception) {
			try {
				// Clearing first frees room so this put cannot wait behind up to 50 unread items,
				// and the consumer meets the error on its next take; items already queued are
				// dropped.
				queue.clear();
				queue.put(new Outcome<>(exception));  // blocking put
			} catch (InterruptedException e) {
				// no action (supplier may end prematurely)
			}
		}

	}

	/**
	 * This class is the code of the thread that evaluates the input expression
	 * to generate a pushed input from which the pulled result is built
	 */

	private class Provider implements Runnable {

		public void run() {
			PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
			QueueWriter writer = new QueueWriter(pipe);
			XPathContext minorContext = context.newMinorContext();
			minorContext.setReceiver(writer);
			try {
				expression.process(minorContext);
				// The end marker is written only after normal completion; on error the error
				// outcome takes its place, so the consumer always receives one or the other.
				writer.write(stopper);
			} catch (XPathException err) {
				writer.notify(err);
			} catch (RuntimeException err) {
				writer.notify(new XPathException(err));
			}
		}
	}

	/**
	 * Get an iterator over the results of evaluating the input expression.
	 * @return the requested iterator
	 * @throws XPathException if any failure occurs on the creating thread (not on the
	 * secondary thread that evaluates the input expression - that only happens lazily
	 * once the iteration is started, and we use a separate error channel to communicate
	 * errors)
	 */

	public SequenceIterator getIterator() throws XPathException {
		// Each call starts a new thread that feeds this instance's single queue, which is why
		// getAnother builds a fresh PushToPull rather than calling this method again.
		Thread provider = new Thread(new Provider());
		provider.start();
		return new SequenceIterator() {

			boolean allDone = false;

			@Override
			public Item next() throws XPathException {
				if (allDone) {
					return null;
				} else {
					try {
						Outcome<Item> next = queue.take();  // this may block if the queue is empty
                        if (!next.isSuccess()) {
                            throw XPathException.makeXPathException(next.getException());
                        }
						Item item = next.getResult();
						// Comparison is by identity, so only this exact instance ends the stream;
						// a string "finished" pushed by the expression is a different object and
						// is passed through as ordinary data.
						if (item == stopper) {
							allDone = true;
							return null;
						} else {
							return item;
						}
					} catch (InterruptedException e) {
						throw new XPathException(e);
					}
				}
			}

			@Override
			public SequenceIterator getAnother() throws XPathException {
			    return new PushToPull(expression, context).getIterator();
			}

			@Override
			public int getProperties() {
				return 0;
			}

			@Override
			public void close() {
				allDone = true;
				// An interrupted blocking put throws InterruptedException, which write() turns
				// into QuitParsingException, ending the provider thread.
				provider.interrupt();  // it might be busy writing to the full queue
			}
		};

	}

}
