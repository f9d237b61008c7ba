package com.talvator.common;

/**
 * An interface describing a system wake lock.
 */
public interface IWakeLockManager {

    /**
     * Acquires the wake lock.
     */
    void acquireLock();

    /**
     * Releases the wake lock.
     */
    void releaseLock();
}
