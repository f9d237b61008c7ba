package com.talvator.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A system wake lock.
 */
public final class WakeLockManager
        implements IWakeLockManager {

    private static final Logger Logger = LoggerFactory.getLogger(WakeLockManager.class);
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Initializes a new instance of the {@link WakeLockManager} class.
     *
     * @param context The application context.
     * @param levelAndFlags The combination of a level and flags defined in the power manager.
     * @param lockTag The lock tag. Your class name is a good choice.
     * @throws IllegalArgumentException Thrown when arguments are invalid.
     */
    public WakeLockManager(Context context, int levelAndFlags, String lockTag)
            throws IllegalArgumentException {
        // Guard: Validate arguments.
        AssertionHelper.notNull(context, "context");
        // newWakeLock needs a non-empty tag, so an empty tag fails here instead.
        AssertionHelper.notNullOrEmpty(lockTag, "tag");

        this.powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The lock is created once and reused for every acquire and release.
        this.wakeLock = powerManager.newWakeLock(levelAndFlags, lockTag);
    }

    @Override
    @SuppressLint("Wakelock")
    public void acquireLock() {
        Logger.debug("Acquiring wake lock...");

        // With no timeout, the lock is held until a matching release. By default acquires are
        // reference-counted, so each one needs its own release.
        this.wakeLock.acquire();
    }

    @Override
    public void releaseLock() {
        Logger.debug("Releasing wake lock...");

        // Releasing a reference-counted lock that is not held throws a RuntimeException.
        this.wakeLock.release();
    }
}
