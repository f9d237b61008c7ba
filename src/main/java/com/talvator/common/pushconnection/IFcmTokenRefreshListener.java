package com.talvator.common.pushconnection;

/**
 * Listens to FCM token refreshes.
 */
public interface IFcmTokenRefreshListener {

    /**
     * Occurs when the FCM token has been refreshed.
     *
     * @param refreshedToken The new token.
     */
    void onFcmTokenRefreshed(String refreshedToken);
}
