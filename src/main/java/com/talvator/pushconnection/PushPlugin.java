/*
 * Bridges a Cordova web view and native push handling: JavaScript calls arrive as named actions in
 * execute, which runs each one on the Cordova thread pool, and native events come back through
 * listener callbacks that are turned into JavaScript calls on the web view. The notification
 * center manager and the three coordinators are fetched from PluginComponentProvider in initialize
 * and released in onDestroy. The static web view reference is set only when JavaScript opens the
 * push connection, so native-to-JavaScript messages are dropped until then and again after
 * destroy. FCM tokens are fetched on an AsyncTask and reported either as a first registration or
 * as a refresh.
 */
package com.talvator.pushconnection;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talvator.common.pushconnection.FcmTokenCoordinator;
import com.talvator.common.pushconnection.IFcmTokenRefreshListener;
import com.talvator.common.pushconnection.IInvocationListener;
import com.talvator.common.pushconnection.INotificationCenterManager;
import com.talvator.common.pushconnection.IPushResponseCoordinatorListener;
import com.talvator.common.pushconnection.IRemoteInvocationCoordinator;
import com.talvator.common.pushconnection.InvocationData;
import com.talvator.common.pushconnection.PushResponseCoordinator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*** A class to handle native push plugin methods
 */
public class PushPlugin extends CordovaPlugin implements IPushResponseCoordinatorListener, IInvocationListener, IFcmTokenRefreshListener {

    /*** Logger
     */
    private static final Logger Logger = LoggerFactory.getLogger(PushPlugin.class);

    /**
     * Action names that execute compares with equals against the action string from JavaScript;
     * any other string fails the callback context with an error naming that action.
     */
    public static final String OPEN_PUSH_CONNECTION = "openPushConnection";
    public static final String REGISTER_FOR_REMOTE_INVOCATION_DATA = "registerForRemoteInvocationData";
    public static final String ADD_INCOMING_PRIVATE_CHAT_NOTIFICATION = "addIncomingPrivateChatNotification";
    public static final String ADD_PRIVATE_MESSAGE_NOTIFICATION = "addPrivateMessageNotification";
    public static final String ADD_GROUP_NOTIFICATION = "addGroupNotification";
    public static final String ADD_MULTIPARTY_NOTIFICATION = "addMultipartyNotification";
    public static final String ADD_INCOMING_MULTIPARTY_CHAT_NOTIFICATION = "addIncomingMultipartyChatNotification";

    /*** Cordova web view
     */
    private static CordovaWebView gWebView;

    /*** Instance of a notification center manager
     */
    private INotificationCenterManager notificationCentreManager;

    /**
     * Helper coordinator class for coordinating push response events.
     */
    private PushResponseCoordinator pushResponseCoordinator;

    /**
     * Helper coordinator class for coordinating FCM token API events.
     */
    private FcmTokenCoordinator fcmTokenCoordinator;

    /**
     * Helper coordinator class for coordinating remote invocation events.
     */
    private IRemoteInvocationCoordinator remoteInvocationCoordinator;

    /**
     * @return The application context.
     */
    private Context getApplicationContext() {
        // The application context rather than the activity is handed to PluginComponentProvider,
        // so the dependencies it builds do not hold the activity itself.
        return cordova.getActivity().getApplicationContext();
    }

    /**
     * Queues the request for execution on the Cordova thread pool.
     *
     * @param action The action to execute.
     * @param data JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return Always {@code true}; unknown actions fail the callback context instead.
     */
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {

        // The action is only logged here and handled on a pool thread, so execute returns before
        // any callback context result is sent.
        Logger.debug("Handling push plugin request with action '{}' by queuing operation on Cordova threadpool.", action);

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                Logger.debug("Processing queued push plugin request with action '{}'.", action);

                if (OPEN_PUSH_CONNECTION.equals(action)) {

                    Logger.debug("Continuing registering for push notifications with data '{}'.", data);

                    try {
                        // Only the first element of the argument array is read; an empty array or
                        // a non-object there throws JSONException, which sends the error path
                        // below.
                        JSONObject args = data.getJSONObject(0);
                        // The web view is stored in a static field so the static sendJavascript
                        // can reach it. Until this line runs, every sendJavascript call is
                        // dropped. If the first argument cannot be read, this assignment is
                        // skipped, so the error sent at the catch block reaches JavaScript only if
                        // an earlier call already set the field.
                        gWebView = PushPlugin.this.webView;

                        boolean shouldRegisterWithFcm = args.getBoolean("registerWithFcm");
                        Logger.debug("Notifying push response coordinator of initialization as the webview has initiated push registration.");
                        // This follows notifyInitializing from initialize, so the coordinator
                        // learns that JavaScript is ready to receive push responses only once the
                        // web view has asked for the connection.
                        pushResponseCoordinator.notifyInitialized();

                        if (shouldRegisterWithFcm) {
                            Logger.debug("Registering with FCM as the push registration request has indicated that registration should occur.");
                            // Passing false makes the token arrive in JavaScript through
                            // onRegistered rather than onRefresh.
                            registerWithFcm(false);
                        }
                        else {
                            Logger.debug("Skipping registering with with FCM as the push registration request has indicated that registration should not occur.");
                        }
                    } catch (JSONException e) {
                        Logger.error("Failed to handle request to register for push notifications as the request JSON could not be marshalled. See the exception for details.", e);
                        // The failure goes to JavaScript as an onRegistered call; because put with
                        // a null value leaves the key out, the payload holds only the error text.
                        sendRegistrationId(null, "Could not decode callback for push registration.", false);
                    }
                    // Reached on both the normal and the JSON-error path, so the callback succeeds
                    // either way, and JavaScript learns the registration outcome only from
                    // onRegistered.
                    callbackContext.success();

                } else if (REGISTER_FOR_REMOTE_INVOCATION_DATA.equals(action)) {

                    Logger.debug("Registering for remote invocation data and fetching any pending invocation data.");
                    // Returns the invocation data waiting to be collected, or null when there is
                    // none; in the null case the callback below succeeds with an empty JSON
                    // object.
                    InvocationData remoteInvocationData = remoteInvocationCoordinator.notifyRegistered();

                    try {
                        JSONObject result = new JSONObject();

                        // JavaScript tells the two cases apart by whether chatId and chatType are
                        // present in the result object.
                        if (remoteInvocationData == null) {
                            Logger.debug("Skipping sending remote invocation data via native bridge as no pending data is available.");
                        } else {
                            String chatId = remoteInvocationData.getChatId();
                            int chatType = remoteInvocationData.getChatType();

                            Logger.debug("Sending pending remote invocation data for invocation of chat ID '{}' and chat type '{}' via native bridge as no pending data is available.", chatId, chatType);

                            result.put("chatId", chatId);
                            result.put("chatType", chatType);
                        }

                        callbackContext.success(result);
                    } catch (JSONException e) {
                        Logger.error("Failed to handle request to register for push notification invocation data as the request JSON could not be marshalled. See the exception for details.", e);
                        callbackContext.error("Failed to handle request to register for push notification invocation data as the request JSON could not be marshalled");
                    }
                } else if (ADD_INCOMING_PRIVATE_CHAT_NOTIFICATION.equals(action)) {

                    Logger.debug("Handling plugin request to add incoming private chat notification by extracting data and adding notification to notification center.");

                    try {
                        // A missing or non-string "id" or a missing or non-numeric "globalCount"
                        // throws, and the broad catch below turns that into a failed callback
                        // carrying the exception message.
                        JSONObject args = data.getJSONObject(0);

                        String recipientId = args.getString("id");
                        // isNull is true both for an absent key and for JSON null, so either form
                        // passes null to the manager instead of throwing.
                        String recipientDisplayName = args.isNull("displayName") ? null : args.getString("displayName");
                        String message = args.isNull("messageSnippet") ? null : args.getString("messageSnippet");
                        int globalCount = args.getInt("globalCount");

                        notificationCentreManager.addIncomingPrivateChatNotification(recipientId, recipientDisplayName, message, globalCount, 0);
                        callbackContext.success();
                    } catch (Exception ex) {
                        Logger.error("Failed to handle request to add incoming private chat notification. Failing the callback context. See the exception for details.", ex);
                        callbackContext.error(String.format("Could not add incoming private chat notification: %s", ex.getMessage()));
                    }

                } else if (ADD_PRIVATE_MESSAGE_NOTIFICATION.equals(action)) {

                    Logger.debug("Handling plugin request to private chat message notification by extracting data and adding notification to notification center.");

                    try {
                        // Same parsing rules as the incoming private chat action, with
                        // "unreadCount" also required as an integer.
                        JSONObject args = data.getJSONObject(0);

                        String senderId = args.getString("id");
                        String senderDisplayName = args.isNull("displayName") ? null : args.getString("displayName");
                        String message = args.isNull("messageSnippet") ? null : args.getString("messageSnippet");
                        int unreadCount = args.getInt("unreadCount");
                        int globalCount = args.getInt("globalCount");

                        notificationCentreManager.addPrivateMessageNotification(senderId, senderDisplayName, message, unreadCount, globalCount, 0);
                        callbackContext.success();
                    } catch (Exception ex) {
                        Logger.error("Failed to handle request to add private chat message notification. Failing the callback context. See the exception for details.", ex);
                        callbackContext.error(String.format("Could not add private message notification: %s", ex.getMessage()));
                    }

                } else if (ADD_GROUP_NOTIFICATION.equals(action)) {

                    Logger.debug("Handling plugin request to group chat message notification by extracting data and adding notification to notification center.");

                    try {
                        // Here the display name comes from "groupName" and may be absent or null;
                        // "id", "unreadCount" and "globalCount" are required.
                        JSONObject args = data.getJSONObject(0);

                        String groupId = args.getString("id");
                        String displayName = args.isNull("groupName") ? null : args.getString("groupName");
                        int unreadCount = args.getInt("unreadCount");
                        int globalCount = args.getInt("globalCount");
                        String messageSnippet = args.isNull("messageSnippet") ? null : args.getString("messageSnippet");

                        notificationCentreManager.addGroupMessageNotification(groupId, displayName, unreadCount, globalCount, 1, messageSnippet);
                        callbackContext.success();
                    } catch (Exception ex) {
                        Logger.error("Failed to handle request to add group chat message notification. Failing the callback context. See the exception for details.", ex);
                        callbackContext.error(String.format("Could not add group notification: %s", ex.getMessage()));
                    }

                } else if (ADD_MULTIPARTY_NOTIFICATION.equals(action)) {

                    Logger.debug("Handling plugin request to add a multiparty chat message notification by extracting data and adding notification to notification center.");

                    try {
                        // Two optional names are read, "chatName" and "senderName"; either may be
                        // absent or null, while "id", "unreadCount" and "globalCount" must be
                        // present.
                        JSONObject args = data.getJSONObject(0);

                        String id = args.getString("id");
                        String displayName = args.isNull("chatName") ? null : args.getString("chatName");
                        String userDisplayName = args.isNull("senderName") ? null : args.getString("senderName");
                        int unreadCount = args.getInt("unreadCount");
                        int globalCount = args.getInt("globalCount");
                        String messageSnippet = args.isNull("messageSnippet") ? null : args.getString("messageSnippet");

                        notificationCentreManager.addMultipartyMessageNotification(id, displayName, userDisplayName, messageSnippet, unreadCount, globalCount, 2);

                        callbackContext.success();
                    } catch (Exception ex) {
                        Logger.error("Failed to handle request to add multiparty chat message notification. Failing the callback context. See the exception for details.", ex);
                        callbackContext.error(String.format("Could not add multiparty notification: %s", ex.getMessage()));
                    }

                } else if (ADD_INCOMING_MULTIPARTY_CHAT_NOTIFICATION.equals(action)) {

                    Logger.debug("Handling plugin request to add incoming multiparty chat notification by extract data and adding notification to notification center.");

                    try {
                        // Only "id" and "globalCount" are required; there is no message snippet
                        // for this notification, and the sender name may be absent or null.
                        JSONObject args = data.getJSONObject(0);

                        String id = args.getString("id");
                        String name = args.isNull("senderName") ? null : args.getString("senderName");
                        int globalCount = args.getInt("globalCount");

                        notificationCentreManager.addIncomingMultipartyChatNotification(id, name, globalCount, 2);

                        callbackContext.success();
                    } catch (Exception ex) {
                        Logger.error("Failed to handle request to add incoming multiparty chat notification. Failing the callback context. See the exception for details.", ex);
                        callbackContext.error(String.format("Could not add incoming multiparty chat notification: %s", ex.getMessage()));
                    }

                } else {
                    Logger.error("Could not execute unknown action '{}' in push plugin.", action);

                    // Unknown actions still return true from execute; the failure reaches
                    // JavaScript only through this error callback.
                    callbackContext.error(String.format("Could not process unknown action: %s", action));
                }
            }
        });

        // The return value is fixed because the real outcome is sent asynchronously through the
        // callback context.
        return true;
    }

    /**
     * Helper method to execute the specified command at the specified methodName of the Javascript.
     *
     * @param methodName The JavaScript method to call.
     * @param jsonObject The JSONObject to be passed to the named JavaScript method.
     */
    public static void sendJavascript(String methodName, JSONObject jsonObject) {
        // For example, methodName "onRefresh" with data {"registrationId":"abc"} builds
        // javascript:window.plugins.pushNotification.onRefresh({"registrationId":"abc"}). The JSON
        // text is pasted directly as the call's argument.
        String command = "javascript:window.plugins.pushNotification." + methodName + "(" + jsonObject.toString() + ")";
        // With no stored web view, before the push connection is opened or after onDestroy, the
        // command is discarded silently and not queued for later.
        if (gWebView != null) {
            gWebView.sendJavascript(command);
        }
    }

    /**
     * Plugin method called when the plugin is being initialized. Initializes the dependencies, wires up the
     * coordinator listeners and notifies the push response coordinator that initialization is in progress.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Logger.debug("Handling initialization of push plugin by initializing dependencies and notifying push response coordinator of initialization.");

        // Must run before the getters below, which read the components this call builds.
        PluginComponentProvider.initializeDependencies(getApplicationContext());

        notificationCentreManager = PluginComponentProvider.getNotificationCenterManager();
        pushResponseCoordinator = PluginComponentProvider.getPushResponseCoordinator();
        remoteInvocationCoordinator = PluginComponentProvider.getRemoteInvocationCoordinator();
        // Registering this instance lets the coordinator deliver taps straight to
        // onInvocationReceived while the plugin is alive; onDestroy clears it again.
        remoteInvocationCoordinator.setEventListener(this);
        pushResponseCoordinator.addEventListener(this);
        // Marks the coordinator as initializing; execute later moves it to initialized when
        // JavaScript opens the push connection.
        pushResponseCoordinator.notifyInitializing();
        fcmTokenCoordinator = PluginComponentProvider.getFcmTokenCoordinator();
        // Token refreshes reported by the coordinator arrive in onFcmTokenRefreshed and go to
        // JavaScript as onRefresh.
        fcmTokenCoordinator.setListener(this);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        Logger.debug("Handling application pause by cancelling all notifications.");

        // The NotificationManager comes from the activity's system services; cancelAll removes
        // every notification this app has shown, not only the chat notifications added through
        // execute.
        NotificationManager notificationManager = (NotificationManager)cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        Logger.info("Cancelled all notifications due to application pause.");
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();

        // Clearing the static reference turns later sendJavascript calls into no-ops, including
        // those from a token fetch still running in the background.
        gWebView = null;
        notificationCentreManager = null;
        // The listener is removed before the field is nulled because the coordinator may outlive
        // this plugin instance.
        pushResponseCoordinator.removeEventListener(this);
        pushResponseCoordinator = null;
        // Without a listener, a later tap is stored and the app is launched to collect it.
        remoteInvocationCoordinator.setEventListener(null);
        remoteInvocationCoordinator = null;

        // After this, token refreshes are no longer forwarded to this instance.
        fcmTokenCoordinator.removeListener();
        fcmTokenCoordinator = null;
    }

    /*** Sends a push response back to the Javascript layer
     * @param response The JSONObject used for the push response
     */
    public void onResponseReceived(JSONObject response) {
        Logger.debug("Handling push response by sending response via native bridge.");

        // The response object is passed unchanged to the JavaScript onPushResponse handler;
        // nothing is sent if the web view is not stored.
        sendJavascript("onPushResponse", response);

        Logger.info("Push response has been sent via native bridge.");
    }

    /**
     * Handles a remote invocation by sending its data via the native bridge.
     *
     * @param invocationData The invocation data that has been resolved from the push notification.
     */
    public void onInvocationReceived(InvocationData invocationData) {
        String chatId = invocationData.getChatId();
        int chatType = invocationData.getChatType();

        Logger.debug("Handling remote invocation with chat ID '{}' and chat type '{}' by sending via native bridge.", chatId, chatType);

        // The invocation goes to the JavaScript handler that also serves launches from a remote
        // invocation, so a live tap and a tap that launched the app reach the same JavaScript
        // function.
        sendRemoteInvocationData(chatId, chatType);

        Logger.info("Push response has been sent via native bridge.");
    }

    /**
     * Method that will be executed when the FCM token become refreshed triggered by the underlying services.
     */
    public void onFcmTokenRefreshed(String refreshedToken) {
        // The refreshed token is always reported through onRefresh with no error key, since put
        // with null leaves that key out.
        sendRegistrationId(refreshedToken, null, true);
    }

    /*** Fetches the FCM token on a background task and sends it over the native bridge.
     */
    private void registerWithFcm(final boolean isRefresh) {
        Logger.debug("Registering with FCM by queuing background task to register.");

        // The token request runs on an AsyncTask because getToken can block; isRefresh is captured
        // as final so the background task can read it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Logger.debug("Processing queued background task to register with FCM by queuing background task to register.");

                try {
                    // getToken may return null when no token is available yet; null is then sent
                    // as the registration ID, which the JSON payload leaves out.
                    String fcmInstanceId = FirebaseInstanceId.getInstance().getToken();

                    Logger.info("Device has been registered with FCM. Sending returned registration ID back via native bridge.", fcmInstanceId);

                    // The JavaScript call is made from the background thread; sendJavascript does
                    // not switch threads itself.
                    sendRegistrationId(fcmInstanceId, null, isRefresh);
                } catch (Exception e) {
                    Logger.error("Failed to register with FCM. Sending empty registration ID via native bridge. See the exception for details.", e);

                    // On failure the exception message becomes the error and the registration ID
                    // is left out, so JavaScript sees only {"error": ...}, or an empty object if
                    // the message is null.
                    sendRegistrationId(null, e.getMessage(), isRefresh);
                }

                // The returned string is not used; there is no onPostExecute, so all reporting
                // happens inside doInBackground.
                return "";
            }
        }.execute(null, null, null);
    }

    /*** Sends remote invocation data over the native bridge.
     * @param chatId The chat ID for the chat that needs to be invoked from this remote invocation.
     * @param chatType The chat type to invoke.
     */
    private void sendRemoteInvocationData(String chatId, int chatType) {
        try {
            // A null chatId is dropped from the object by put, while chatType is an int and is
            // always present.
            JSONObject remoteInvocationData = new JSONObject();
            remoteInvocationData.put("chatId", chatId);
            remoteInvocationData.put("chatType", chatType);

            // Nothing is sent when the web view is not stored, and only the log line below records
            // the attempt.
            sendJavascript("handleLaunchedWithRemoteInvocation", remoteInvocationData);

            Logger.info("Remote invocation data for chat ID '{}' and chat type '{}' has been sent via remote bridge.", chatId, chatType);
        } catch (JSONException e) {
            Logger.error("Failed to send remote invocation data over native bridge as the data could not be marshalled to JSON. See the exception for details.", e);
        }
    }

    /*** Sends the registration ID over the native bridge
     * @param registrationId The ID obtained from the native API calls
     */
    private void sendRegistrationId(String registrationId, String error, boolean isRefresh) {
        try {
            JSONObject data = new JSONObject();
            // put with a null value removes the key instead of storing JSON null, so a missing ID
            // or error is absent from the object that JavaScript receives.
            data.put("registrationId", registrationId);
            data.put("error", error);

            // true sends the data to onRefresh, used for token refreshes; false sends it to
            // onRegistered, used for the first registration started by openPushConnection.
            if(isRefresh){
                sendJavascript("onRefresh", data);
            } else {
                sendJavascript("onRegistered", data);
            }

            Logger.info("Registration notification with ID '{}' and error '{}' has been sent via remote bridge.", registrationId == null ? "<none>" : registrationId, error == null ? "<none>" : error);
        } catch (JSONException e) {
            Logger.error("Failed to send registration ID over native bridge as the data could not be marshalled to JSON. See the exception for details.", e);
        }
    }
}
