package com.ixlerel.dev5820.app775610;

/**
 * A {@link Cancellable} flag that one thread raises and another polls.
 */
public class CancelSignal implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
