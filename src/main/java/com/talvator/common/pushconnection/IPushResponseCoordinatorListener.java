package com.talvator.common.pushconnection;

import org.json.JSONObject;

/**
 * Listens to push responses processed by the push response coordinator.
 */
public interface IPushResponseCoordinatorListener {

    /**
     * Occurs when a push response has been received.
     *
     * @param response The push response.
     */
    void onResponseReceived(JSONObject response);
}
