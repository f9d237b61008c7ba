package com.talvator.common.pushconnection;

/**
 * Manages remote invocation state and data.
 */
public interface IRemoteInvocationCoordinator {

    /**
     * Sets the listener that is notified of invocations once the application has registered.
     *
     * @param listener The listener, or null to unset it.
     */
    void setEventListener(IInvocationListener listener);

    /**
     * Notifies that the application has registered.
     *
     * @return The pending invocation data, or null if there is none.
     */
    InvocationData notifyRegistered();

    /**
     * Processes an invocation of the specified chat.
     *
     * @param chatId The chat ID.
     * @param chatType The chat type.
     * @return True if the application still needs to be loaded, false otherwise.
     */
    boolean processInvocation(String chatId, int chatType);
}
