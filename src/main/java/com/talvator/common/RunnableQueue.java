/*
 * Holds runnables in a list and runs them on whichever caller thread starts a drain, batch by
 * batch in enqueue order. A lock on the list guards both the list and the processing flag, so only
 * one caller drains at a time. Others just add work, which the active drainer picks up. An
 * exception from a runnable is logged and the rest still run.
 */
package com.talvator.common;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The system's {@link Runnable} queuing implementation.
 */
public final class RunnableQueue
        implements IRunnableQueue {

    private static final Logger Logger = LoggerFactory.getLogger(RunnableQueue.class);
    private final List<Runnable> queue = new ArrayList<>();
    /**
     * Set only while one caller drains, and only read or written under the queue lock.
     */
    private boolean isProcessingQueue;

    @Override
    public void enqueue(Runnable runnable) {
        AssertionHelper.notNull(runnable, "Runnable");

        synchronized (this.queue) {

            this.queue.add(runnable);
        }
    }

    @Override
    public void enqueueAndRun(Runnable runnable) {
        AssertionHelper.notNull(runnable, "Runnable");

        synchronized (this.queue) {

            this.queue.add(runnable);
        }

        this.runQueuedRunnables();
    }

    @Override
    public void runQueuedRunnables() {

        List<Runnable> run;

        synchronized (this.queue) {

            if (this.queue.isEmpty()) {

                return;
            }

            if (this.isProcessingQueue) {

                return;
            }

            this.isProcessingQueue = true;

            // Taking a copy and clearing under the lock lets runnables run unlocked and enqueue
            // more work without blocking.
            run = new ArrayList<>(this.queue);
            this.queue.clear();
        }

        while (true) {

            for (Runnable runnable : run) {

                try {

                    runnable.run();
                } catch (Exception ex) {

                    Logger.error("A queued runnable task failed to run. See the exception for details.", ex);
                }
            }

            synchronized (this.queue) {

                // The emptiness check and the flag reset share the lock, so an enqueueAndRun call
                // after this point starts its own drain.
                if (this.queue.isEmpty()) {
                    this.isProcessingQueue = false;
                    return;
                }

                run = new ArrayList<>(this.queue);
                this.queue.clear();
            }
        }
    }

    /**
     * Gets the item count in the queue.
     *
     * @return The item count in the queue.
     */
    public int size() {

        // Counts only waiting runnables, not a batch already taken for running.
        synchronized (this.queue) {
            return this.queue.size();
        }
    }
}
