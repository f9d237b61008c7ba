package com.talvator.common.pushconnection;

/**
 * Hands refreshed FCM tokens on to the one registered listener.
 */
public final class FcmTokenCoordinator {

    private IFcmTokenRefreshListener listener;

    /**
     * Sets the listener, replacing any earlier one.
     *
     * @param listener The listener.
     */
    public synchronized void setListener(IFcmTokenRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the listener.
     */
    public synchronized void removeListener() {
        this.listener = null;
    }

    /**
     * Notifies the listener, if any, of a refreshed token.
     *
     * @param refreshedToken The new token.
     */
    public void notifyFcmTokenRefresh(String refreshedToken) {
        final IFcmTokenRefreshListener current;
        synchronized (this) {
            current = this.listener;
        }

        if (current != null) {
            current.onFcmTokenRefreshed(refreshedToken);
        }
    }
}
