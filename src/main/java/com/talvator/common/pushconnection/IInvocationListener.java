package com.talvator.common.pushconnection;

/**
 * Listens to remote invocations.
 */
public interface IInvocationListener {

    /**
     * Occurs when a remote invocation has been received.
     *
     * @param invocationData The invocation data.
     */
    void onInvocationReceived(InvocationData invocationData);
}
