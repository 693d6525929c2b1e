package com.ixlerel.dev5820.app775610;

/**
 * A task that can be told to stop. The task polls {@link #isCancelled()} and stops at its next
 * check.
 */
public interface Cancellable {
    /** Asks the task to stop. */
    void cancel();

    /** True once {@link #cancel()} was called. */
    boolean isCancelled();
}
