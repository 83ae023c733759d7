/*
 * Runs an optional completion runnable when the operation ends through createDecoder, and inherits
 * error handling and the empty event handlers from ErrorHandlingCallback.
 */
package com.fenlerel.msdict.viewer.config;

public abstract class RunnableCallback extends ErrorHandlingCallback {

    private Runnable completion;

    public RunnableCallback(String dictName) {
        super(dictName);
    }

    public RunnableCallback(String dictName, Runnable completion) {
        this(dictName);
        this.completion = completion;
    }

    @Override
    public void createDecoder() {
        if (completion != null) {
            completion.run();
        }
    }

    @Override
    public void handleError2(Throwable ex) {
        super.handleError2(ex);
    }
}
