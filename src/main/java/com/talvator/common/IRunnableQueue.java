package com.talvator.common;

/**
 * A {@link Runnable} queuing interface.
 */
public interface IRunnableQueue {

    /**
     * Enqueues the a runnable function into a queue.
     *
     * @param runnable The runnable function.
     */
    void enqueue(Runnable runnable);

    /**
     * Enqueues the a runnable function into a queue and runs the functions within the queue.
     *
     * @param runnable The runnable function.
     */
    void enqueueAndRun(Runnable runnable);

    /**
     * Runs the functions within the queue.
     * Only one worker is ever running at a time.
     */
    void runQueuedRunnables();
}
