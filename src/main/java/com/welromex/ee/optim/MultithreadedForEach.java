/*
 * Runs a for-each whose action is applied to the selected items through a
 * MultithreadedContextMappingIterator, with the number of threads taken from the threads
 * expression, or one when there is none. processLeavingTail drains that iterator and appends each
 * result item to the current receiver, while iterate hands the same kind of iterator to the caller
 * to pull from. Both wrap the select iterator in a FocusTrackingIterator and set it as the inner
 * context's current iterator, so the action sees each selected item as its focus.
 */
package com.welromex.ee.optim;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * A For Each expression that has been parallelized for multiple threads.
 */

public class MultithreadedForEach extends ForEach {

    public MultithreadedForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        super(select, action, false, threads);
    }

    @Override
    public Expression copy() {
        return new MultithreadedForEach(getSelect().copy(), getAction().copy(), containsTailCall, getThreads());
    }

    @Override
    public int getImplementationMethod() {
        // Reports push evaluation, which processLeavingTail implements.
        return Expression.PROCESS_METHOD;
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        SequenceReceiver out = context.getReceiver();

        XPathContextMajor innerContext = context.newContext();
        FocusIterator iter = new FocusTrackingIterator(getSelect().iterate(context));
        innerContext.setCurrentIterator(iter);
        // Evaluated once per execution, before any item is mapped.
        int maxThreads = evaluateThreads(context);
        MultithreadedContextMappingIterator mapper = new MultithreadedContextMappingIterator(getAction(), innerContext, maxThreads);
        Item item;
        while ((item = mapper.next()) != null) {
            out.append(item);
        }
        // Closed only after the last item has been appended to the receiver.
        mapper.close();
        // Null tells the caller that no tail call remains to be run.
        return null;
    }

    private int evaluateThreads(XPathContext context) throws XPathException {
        if (threadsOp == null ) {
            return 1;
        } else {
            // The value is evaluated as a string and then parsed, so "4" gives 4, while "4.0" or
            // "four" raises an XPathException carrying this instruction's location and context.
            CharSequence threadsValue = getThreads().evaluateAsString(context);
            try {
                return Integer.parseInt(threadsValue.toString());
            } catch (NumberFormatException e) {
                XPathException err = new XPathException("Value of 'threads' is not an integer (" + threadsValue + ")");
                err.setLocation(getLocation());
                err.setXPathContext(context);
                throw err;
            }
        }
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        int threads = evaluateThreads(context);
        XPathContextMinor innerContext = context.newMinorContext();
        innerContext.setCurrentIterator(new FocusTrackingIterator(getSelect().iterate(context)));
        return new MultithreadedContextMappingIterator(getAction(), innerContext, threads);
    }

    public ExpressionCompiler getExpressionCompiler() {
        return new InterpretedExpressionCompiler();
    }

    @Override
    protected void explainThreads(ExpressionPresenter out) {
        out.setChildRole("threads");
        getThreads().export(out);
    }
}
