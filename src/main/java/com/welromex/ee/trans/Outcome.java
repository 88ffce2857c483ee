/*
 * Carries the end state of a task run on another thread: either the value it returned or the
 * exception that stopped it. Each constructor fills one field and leaves the other null. isSuccess
 * tests only the exception, so a task that completed with a null result still counts as a success,
 * and getResult then returns null.
 */
package com.welromex.ee.trans;

/**
 * The outcome of a task run on another thread: its result, or the exception that ended it.
 *
 * @param <T> the type of the result
 */
public class Outcome<T> {

    private final T result;
    private final Exception exception;

    /**
     * Create the outcome of a task that completed
     *
     * @param result the result of the task
     */
    public Outcome(T result) {
        this.result = result;
        this.exception = null;
    }

    /**
     * Create the outcome of a task that failed
     *
     * @param exception the exception that ended the task
     */
    public Outcome(Exception exception) {
        this.result = null;
        this.exception = exception;
    }

    /**
     * Get the exception that ended the task
     *
     * @return the exception, or null if the task completed
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Say whether the task completed
     *
     * @return true if there is a result, false if an exception ended the task
     */
    public boolean isSuccess() {
        return exception == null;
    }

    /**
     * Get the result of the task
     *
     * @return the result, or null if the task failed
     */
    public T getResult() {
        return result;
    }
}
