package com.talvator.common;

/**
 * The base class for all stoppable threads.
 */
public abstract class AbstractStoppableThread
        extends Thread {

    /**
     * Initializes a new instance of the {@link AbstractStoppableThread} class.
     */
    public AbstractStoppableThread() {
    }

    /**
     * Initializes a new instance of the {@link AbstractStoppableThread} class.
     *
     * @param threadName The thread name.
     */
    public AbstractStoppableThread(String threadName) {
        // Subclasses implement stopThread to end their own run loop. This class keeps no stop
        // state of its own.
        super(threadName);
    }

    /**
     * Initializes a new instance of the {@link AbstractStoppableThread} class.
     *
     * @param runnable The runnable function.
     */
    public AbstractStoppableThread(Runnable runnable) {
        // The runnable becomes the thread body unless a subclass overrides run.
        super(runnable);
    }

    /**
     * Stops the thread.
     */
    public abstract void stopThread();
}
