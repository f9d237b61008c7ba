package com.talvator.common.pushconnection;

import com.talvator.common.AssertionHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class used to manage remote invocation state and data.
 */
public final class RemoteInvocationCoordinator implements IRemoteInvocationCoordinator
{
    /**
     * An instance of the logger interface.
     */
    private static Logger Logger = LoggerFactory.getLogger(RemoteInvocationCoordinator.class);

    /**
     * Specifies whether this instance has been registered by the application and is therefore ready to process remote
     * invocations.
     */
    private boolean isActive;

    /**
     * Defines the invocation listener which there should be one per application. This is the one that is notified
     * immediately when a remote invocation is received.
     */
    private IInvocationListener listener;

    /**
     * Defines the last remote invocation that was received so that it may be consumed or ignored when the application
     * registers.
     */
    private InvocationData lastRemoteInvocation;

    /**
     * Defines the object that synchronizes all reads and writes for state to ensure that they occur synchronously on all
     * threads.
     */
    private final Object stateLock;

    /**
     * Initializes a new instance of the RemoteInvocationCoordinator class.
     */
    public RemoteInvocationCoordinator()
    {
        this.stateLock = new Object();
        // The instance starts inactive. Nothing in this class sets isActive back to false once
        // notifyRegistered has run.
        this.isActive = false;
    }

    @Override
    /**
     * Sets the event listener which will be notified when invocations are received immediately. This is used to raise
     * notifications which been returned when the application notifies that it has registered.
     * @param listener The instance of the event listener to use or null to unset the event listener and cause
     * invocation to be stored and wait for the application to register and indicate it is partially loaded.
     */
    public void setEventListener(IInvocationListener listener)
    {
        synchronized (this.stateLock) {
            // Clearing the listener does not make the instance inactive. While active with no
            // listener, invocations are stored as they are before registration.
            this.listener = listener;
        }
    }

    @Override
    /**
     * Notifies this instance that it has been registered by the application. This will set the instance as being active
     * and ready to notify when invocations are received. This will also return any pending invocation data that was
     * stored before invocation data could be raised.
     * @return Returns the last pending invocation data that was stored because no listener where notified or null if no
     * pending invocation was stored.
     */
    public InvocationData notifyRegistered()
    {
        synchronized (this.stateLock) {
            // The pending invocation is taken and cleared in one step, so it is returned at most
            // once. An invocation is stored only while inactive or without a listener.
            final InvocationData pending = this.lastRemoteInvocation;
            this.lastRemoteInvocation = null;

            if (!this.isActive) {
                if (pending == null) {
                    Logger.debug(
                            "Registering this instance as active and not flushing pending remove invocation as no pending invocation exists.");
                } else {
                    Logger.debug(
                            "Registering this instance as active and flushing pending remove invocation with chat ID '{}' and type '{}'.",
                            pending.getChatId(), pending.getChatType());
                }

                this.isActive = true;
                Logger.info("Application has registered for notification of new invocations. {}.",
                        pending == null ? "There was no pending invocation to be processed"
                                : "a pending invocation has been returned.");
            } else {
                if (pending == null) {
                    Logger.debug(
                            "Skipping registering this instance as active as this instance is already active and not flushing pending remove invocation as no pending invocation exists.");
                } else {
                    Logger.debug(
                            "Skipping registering this instance as active as this instance is alread active and flushing pending remove invocation with chat ID '{}' and type '{}'.",
                            pending.getChatId(), pending.getChatType());
                }
            }

            return pending;
        }
    }

    @Override
    /**
     * Processes the specified chat ID and type to cause invocation. If no listener is currently available then the most
     * recent invocation will be stored for a future listener to consume when it has registered.
     * @param chatId The chat ID to be invocated with.
     * @param chatType The chat type to be invocated with.
     * @throws IllegalArgumentException Thrown if the chatId is null.
     */
    public boolean processInvocation(String chatId, int chatType) throws IllegalArgumentException
    {
        AssertionHelper.notNull(chatId, "chatId");
        IInvocationListener listener = null;
        // The invocation data is built before the lock so the locked section stays short.
        final InvocationData data = new InvocationData(chatId, chatType);

        synchronized (this.stateLock) {
            if (!this.isActive || this.listener == null) {
                Logger.debug(
                        "Processing invocation for chat ID '{}' and type '{}' by storing as last pending invocation as this instance has not been registered as active or has no listener. The caller will be instructed to invoke the application to load.",
                        chatId, chatType);
                // Only the latest invocation is kept. An earlier one not yet collected by
                // notifyRegistered is overwritten.
                this.lastRemoteInvocation = data;
                // True tells the caller that the application still needs to be loaded, and that
                // the invocation is waiting for notifyRegistered.
                return true;
            } else {
                // The listener is copied under the lock and called outside it, so the callback
                // never holds stateLock. A listener replaced at the same moment may still receive
                // this invocation.
                listener = this.listener;
            }
        }

        Logger.debug(
                "Processing invocation for chat ID '{}' and type '{}' by immediately notifying of new invocation as this instance has been registered as active. The caller will not be instructed to invoke the application to load.",
                chatId, chatType);

        if (listener != null) {
            listener.onInvocationReceived(data);
        }

        // False means the application is already registered and its listener has the invocation.
        return false;
    }
}
