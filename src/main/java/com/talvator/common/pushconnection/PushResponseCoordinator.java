package com.talvator.common.pushconnection;

import com.talvator.common.AssertionHelper;
import com.talvator.common.IRunnableQueue;
import com.talvator.common.statemachine.StateMachine;
import com.talvator.common.statemachine.StateMachineFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that may be used by plugin implementations to process and shape push response notifications to contain push
 * metadata appropriately. This is managed by signalling when the plugin is initializing and initialized and it
 * handles push notification processing accordingly.
 */
public final class PushResponseCoordinator
{
    /** Static object for syncing. */
    private static final Object syncObject = new Object();

    /** An instance of the logger interface. */
    private static Logger Logger = LoggerFactory.getLogger(PushResponseCoordinator.class);

    /** The instance of the notification centre manager to process. */
    private INotificationCenterManager notificationCentreManager;

    /**
     * The state machine instance to use to manage state and transfer of state.
     */
    private final StateMachine<PluginState> pluginStateMachine;

    /** The list of pending push responses. */
    private ArrayList<IBundleWrapper> pendingPushResponses;

    /** The list of listeners to be notified of push response events. */
    private ArrayList<IPushResponseCoordinatorListener> listeners;

    /**
     * The state machine factory configured with the valid states and transitions.
     */
    private static final StateMachineFactory<PluginState> stateMachineFactory;

    /**
     * Static constructor used to configure the state machine use by push response coordinators.
     */
    static {
        // Only two transitions are configured, Headless to Initializing and Initializing to
        // Initialized, so the coordinator moves forward once and never returns to Headless.
        // Callers treat a false return from transition() as an ignored notification.
        stateMachineFactory = new StateMachineFactory<PluginState>(PluginState.Headless);
        stateMachineFactory.when(PluginState.Headless).canTransition(PluginState.Initializing);
        stateMachineFactory.when(PluginState.Initializing).canTransition(PluginState.Initialized);
    }

    /**
     * Initializes a new instance of the PushResponseCoordinator.
     * @param notificationCentreManager The instance of the notification centre manager to process push responses
     * upon.
     * @param queue The runnable queue on which notifications will be made of the lifecycle of the push response
     * coordinator and its states.
     * @throws IllegalArgumentException Thrown if the notificationCentreManager parameter is null.
     */
    public PushResponseCoordinator(
            INotificationCenterManager notificationCentreManager,
            IRunnableQueue queue) throws IllegalArgumentException
    {
        AssertionHelper.notNull(notificationCentreManager, "notificationCentreManager");

        this.notificationCentreManager = notificationCentreManager;
        this.pluginStateMachine = stateMachineFactory.createStateMachine(queue);
        this.pendingPushResponses = new ArrayList<IBundleWrapper>();
        this.listeners = new ArrayList<IPushResponseCoordinatorListener>();
    }

    /**
     * Notifies the push coordinator that initialization has started,
     * so that incoming responses can be queued until initialization has completed.
     */
    public void notifyInitializing()
    {
        // syncObject is static, so this lock is shared by every coordinator instance, not just
        // this one.
        synchronized (syncObject) {
            if (!this.pluginStateMachine.transition(PluginState.Initializing)) {
                Logger.warn(
                        "Ignoring notification of start of plugin initialization as the plugin state is already '{}'.",
                        this.pluginStateMachine.getState());
            } else {
                Logger.info("Push response coordinator state has been set to initializing.");
            }
        }
    }

    /**
     * Notifies the push coordinator that initialization has completed,
     * so that all future push responses can be processed immediately.
     */
    public void notifyInitialized()
    {
        // This stays null when the transition is refused, so a repeated or out-of-order call
        // flushes nothing.
        ArrayList<IBundleWrapper> pushNotifications = null;

        synchronized (syncObject) {
            if (!this.pluginStateMachine.transition(PluginState.Initialized)) {
                Logger.warn(
                        "Ignoring notification of plugin initialization as the plugin state is already '{}'.",
                        this.pluginStateMachine.getState());
            } else {
                // The list instance needs to be cloned to ensure that the pending push responses are flushed
                // immediately so that new notifications cannot be added to the same list instance whilst they are
                // being processed for this instance.
                pushNotifications = new ArrayList<IBundleWrapper>(this.pendingPushResponses);
                final int length = this.pendingPushResponses.size();
                Logger.info(
                        "Push response coordinator state has been set to initialized. '{}' pending responses will now be flushed.",
                        length);
                // Clearing under the same lock as the state change means a cached bundle is either
                // in the copy or was never cached. Once this block exits, the state is already
                // Initialized and nothing more is added to the pending list.
                this.pendingPushResponses.clear();
            }
        }

        // The flush runs outside the lock, so listener callbacks never hold syncObject. A response
        // arriving on another thread after the state change is processed at once and may be
        // handled before or between the flushed ones.
        if (pushNotifications != null) {
            for (int i = 0; i < pushNotifications.size(); i++) {
                Logger.debug("Flushing push response at position '{}'.", i);
                // Flushed bundles always pass false, so they go to listeners through fireEvent and
                // never to the notification centre, even though they arrived before initialization
                // finished.
                processPushBundle(pushNotifications.get(i), false);
            }
        }
    }

    /**
     * Adds a push response notification which may be processed immediately or queued
     * if initialization is in progress.
     * @param pushBundle The push bundle that contains the push notification to be added.
     * @throws IllegalArgumentException Thrown if the pushBundle parameter is null.
     */
    public void addPushResponse(IBundleWrapper pushBundle) throws IllegalArgumentException
    {
        AssertionHelper.notNull(pushBundle, "pushBundle");

        // A bundle without a type key is dropped in every state, before the lock is taken and
        // before any caching.
        if (!pushBundle.containsKey("__type")) {
            Logger.warn("Ignoring push response bundle as the bundle does not contain a type property.");
            return;
        }

        boolean notificationCentreAdd;

        synchronized (syncObject) {
            final PluginState state = this.pluginStateMachine.getState();

            // While initializing, every bundle is cached without limit and without de-duplication,
            // in arrival order, until notifyInitialized flushes them.
            if (state == PluginState.Initializing) {
                // Initialization is in progress, so cache the bundle until initialization is complete.
                Logger.debug(
                        "Caching push bundle as pending as the plugin state is initializing. There will now be '{}' pending responses.",
                        this.pendingPushResponses.size() + 1);
                this.pendingPushResponses.add(pushBundle);
                return;
            }

            // Notifications are only added to the notification centre directly while the plugin is headless.
            notificationCentreAdd = state == PluginState.Headless;
            Logger.debug(
                    "Processing push bundle immediately as the plugin state is '{}'. The notification will{} be added immediately.",
                    state, notificationCentreAdd ? "" : " not");
        }

        // Processing happens outside the lock. In Headless, notifications go straight to the
        // notification centre. In Initialized, they go only to listeners.
        processPushBundle(pushBundle, notificationCentreAdd);
    }

    /**
     * Adds an event listener that will be notified when a push response is received.
     * @param listener The instance of the listener to add.
     * @throws IllegalArgumentException Thrown if the listener parameter is null.
     */
    public void addEventListener(IPushResponseCoordinatorListener listener) throws IllegalArgumentException
    {
        AssertionHelper.notNull(listener, "listener");

        // Listeners are guarded by the list's own monitor, separate from the static syncObject
        // used for plugin state.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Removes an event listener which will stop receiving notifications when a push response is received.
     * @param listener The instance of the listener to remove.
     * @throws IllegalArgumentException Thrown if the listener parameter is null.
     */
    public void removeEventListener(IPushResponseCoordinatorListener listener) throws IllegalArgumentException
    {
        AssertionHelper.notNull(listener, "listener");
        
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Fires the event to notify all listeners that a push response has been received.
     * @param response The push response to raise event with.
     */
    public void fireEvent(final JSONObject response)
    {
        // Callbacks run while holding the listeners lock, so add and remove calls from other
        // threads wait until every listener has returned. The loop runs over a copy, so a listener
        // may remove itself from inside its callback.
        synchronized (this.listeners) {
            for (IPushResponseCoordinatorListener listener : new ArrayList<IPushResponseCoordinatorListener>(this.listeners)) {
                listener.onResponseReceived(response);
            }
        }
    }

    /**
     * Called to process the specified push bundle depending on the push notification type.
     * @param pushBundle The push bundle to process.
     * @param notificationCentreAdd Specifies whether notifications should be added to the notification centre.
     */
    private void processPushBundle(IBundleWrapper pushBundle, boolean notificationCentreAdd)
    {
        // Only the part before the first colon is compared. For example,
        // "UnreadCountPushResponse:abc" becomes "UnreadCountPushResponse". A value without a colon
        // is used whole.
        final String type = pushBundle.getString("__type").split(":")[0];

        // Private chat state and unread count responses come in two formats, chosen by whether
        // Metadata is present. Snippet and multiparty responses each have a single format.
        if (type.equals(PushResponseType.PrivateChatStateUpdatePushResponse)) {
            if (isPushResponseNew(pushBundle)) {
                Logger.debug("Processing push response bundle as a private chat state update response with metadata as the type is '{}'.", type);
                handlePrivateChatStateUpdatePushResponse(pushBundle, notificationCentreAdd);
            } else {
                Logger.debug("Processing push response bundle as a private chat state update response as the type is '{}'.", type);
                handlePrivateChatStateUpdatePushResponsePreV161(pushBundle, notificationCentreAdd);
            }
        } else if (type.equals(PushResponseType.UnreadCountPushResponse)) {
            if (isPushResponseNew(pushBundle)) {
                Logger.debug("Processing push response bundle as an unread count response with metadata as the type is '{}'.", type);
                handleUnreadCountPushResponse(pushBundle, notificationCentreAdd);
            } else {
                Logger.debug("Processing push response bundle as an unread count response as the type is '{}'.", type);
                handleUnreadCountPushResponsePreV161(pushBundle, notificationCentreAdd);
            }
        } else if (type.equals(PushResponseType.UnreadMessageSnippetPushResponse)) {
            Logger.debug("Processing push response bundle as an unread snippet response as the type is '{}'.", type);
            handleUnreadMessageSnippetPushResponsePreV161(pushBundle, notificationCentreAdd);
        } else if (type.equals(PushResponseType.MultipartyChatStateUpdatePushResponse)) {
            Logger.debug("Processing push response bundle as a multiparty conversation chat state update as the type is '{}'.", type);
            handleMultipartyChatStateUpdatePushResponse(pushBundle, notificationCentreAdd);
        } else {
            Logger.warn("Ignoring push response bundle as the type '{}' is not recognized.", type);
        }
    }

    /**
     * Checks whether the provided push response bundle is from the new format that contains metadata.
     * @param pushBundle The push response to check.
     * @return Returns true if the provided push response is from the new format, false if from the old format.
     */
    private boolean isPushResponseNew(IBundleWrapper pushBundle)
    {
        // Any non-null Metadata value selects the metadata handler, even one that is not a JSON
        // array. In that handler a parse failure is logged and the bundle is dropped.
        return pushBundle.getString("Metadata") != null;
    }

    /**
     * Handles a private chat state update push response in the older format without metadata.
     * @param pushBundle The push bundle to process.
     * @param notificationCentreAdd Specifies whether notifications should be added to the notification centre.
     */
    private void handlePrivateChatStateUpdatePushResponsePreV161(
            IBundleWrapper pushBundle, boolean notificationCentreAdd)
    {
        // These handlers catch JSONException and NumberFormatException, which Integer.parseInt
        // throws on a missing or non-numeric count. The bundle is dropped, and in the flush loop
        // the remaining bundles are still processed.
        try {
            final String chatId = pushBundle.getString("ChatId");
            final String name = pushBundle.getString("ChatName");
            final String globalUnreadCount = pushBundle.getString("GlobalCount");
            final JSONObject message = new JSONObject(pushBundle.getString("PrivateChatStateUpdate"));

            if (notificationCentreAdd) {
                // The notification centre always gets a display name: the chat ID is used when no
                // chat name was sent.
                final String entityName = name == null ? chatId : name;
                Logger.debug(
                        "Adding incoming private chat notification immediately to notification center with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                        chatId, entityName, globalUnreadCount);
                final String messageBody = message.getString("Message");
                // The trailing argument to the notification centre matches the chat type used in
                // the unread count switches: 0 for private, 1 for group, 2 for multiparty.
                this.notificationCentreManager.addIncomingPrivateChatNotification(chatId, entityName, messageBody,
                        Integer.parseInt(globalUnreadCount), 0);
            } else {
                Logger.debug(
                        "Notifying of incoming private chat notification with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                        chatId, name == null ? "<none>" : name, globalUnreadCount);
                JSONObject notification = new JSONObject();
                // Listeners receive the type with any suffix after the colon removed, the same
                // value that was matched in processPushBundle.
                notification.put("__type", pushBundle.getString("__type").split(":")[0]);
                notification.put("ChatId", chatId);
                // org.json's put with a null value removes the key, so a missing chat name leaves
                // ChatName out of the notification instead of setting it to null.
                notification.put("ChatName", name);
                notification.put("GlobalCount", globalUnreadCount);
                // The message is passed on as a parsed object rather than the raw string, so
                // malformed message JSON fails above and nothing is fired.
                notification.put("PrivateChatStateUpdate", message);
                fireEvent(notification);
            }
        } catch (final JSONException | NumberFormatException e) {
            Logger.error(
                    "Failed to process private chat state update response as the JSON could not be marshalled. See the exception for details.",
                    e);
        }
    }

    /**
     * Handles a private chat state update push response that contains the new metadata format.
     * @param pushBundle The push bundle to raise incoming push notification for.
     * @param notificationCentreAdd Specifies whether notifications should be added to the notification centre.
     */
    private void handlePrivateChatStateUpdatePushResponse(IBundleWrapper pushBundle, boolean notificationCentreAdd)
    {
        try {
            final String globalUnreadCount = pushBundle.getString("GlobalUnreadCount");
            final String chatId = pushBundle.getString("ChatId");
            final String state = pushBundle.getString("State");
            final String metadata = pushBundle.getString("Metadata");
            final JSONArray metadataArray = new JSONArray(metadata);
            String senderName = null;
            String snippet = null;

            // Entries of unrecognized types are skipped. A later entry of the same type overwrites
            // an earlier one. An entry without __type throws and drops the whole response.
            for (int i = 0, length = metadataArray.length(); i < length; i++) {
                final JSONObject current = metadataArray.getJSONObject(i);
                final String type = current.getString("__type").split(":")[0];

                if (type.equals("SenderUnreadMessageMetadata")) {
                    senderName = current.getString("SenderName");
                }

                else if (type.equals("MessageSnippetMessageMetadata")) {
                    snippet = current.getString("Snippet");
                }
            }

            if (notificationCentreAdd) {
                Logger.debug(
                        "Adding incoming private chat notification immediately to notification center with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                        chatId, senderName == null ? "<none>" : senderName, globalUnreadCount);
                // The sender name and snippet are null when the matching metadata entry is absent.
                // The sender name is passed without a chat ID fallback.
                this.notificationCentreManager.addIncomingPrivateChatNotification(chatId, senderName, snippet,
                        Integer.parseInt(globalUnreadCount), 0);
            } else {
                Logger.debug(
                        "Notifying of incoming private chat notification with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                        chatId, senderName == null ? "<none>" : senderName, globalUnreadCount);
                JSONObject notification = new JSONObject();
                notification.put("__type", pushBundle.getString("__type").split(":")[0]);
                notification.put("GlobalUnreadCount", globalUnreadCount);
                notification.put("ChatId", chatId);
                // State is sent to listeners as an int, while GlobalUnreadCount stays a string. A
                // non-numeric State drops the response.
                notification.put("State", Integer.parseInt(state));
                notification.put("Metadata", metadataArray);
                fireEvent(notification);
            }
        } catch (final JSONException | NumberFormatException e) {
            Logger.error(
                    "Failed to process private chat state update response with metadata as the JSON could not be marshaled. See the exception for details.",
                    e);
        }
    }

    /**
     * Handles a multiparty chat state update push response that contains the new metadata format.
     * @param pushBundle The push bundle to raise incoming push notification for.
     * @param notificationCentreAdd Specifies whether notifications should be added to the notification centre.
     */
    private void handleMultipartyChatStateUpdatePushResponse(IBundleWrapper pushBundle, boolean notificationCentreAdd)
    {
        try {
            final String globalUnreadCount = pushBundle.getString("GlobalUnreadCount");
            final String chatId = pushBundle.getString("ChatId");
            final String state = pushBundle.getString("State");
            final String metadata = pushBundle.getString("Metadata");
            // This type has no older format, so a response without Metadata reads as no entries.
            final JSONArray metadataArray = metadata == null ? new JSONArray() : new JSONArray(metadata);
            String senderName = null;

            // Only the sender entry is read here. For multiparty state updates a snippet entry is
            // ignored, and no snippet reaches the notification centre.
            for (int i = 0, length = metadataArray.length(); i < length; i++) {
                final JSONObject current = metadataArray.getJSONObject(i);
                final String type = current.getString("__type").split(":")[0];

                if (type.equals("SenderUnreadMessageMetadata")) {
                    senderName = current.getString("SenderName");
                }
            }

            if (notificationCentreAdd) {
                Logger.debug(
                        "Adding incoming multiparty notification immediately to notification center with extracted chat ID '{}', sender name '{}' and global count '{}'.",
                        chatId, senderName == null ? "<none>" : senderName, globalUnreadCount);
                this.notificationCentreManager.addIncomingMultipartyChatNotification(chatId, senderName,
                        Integer.parseInt(globalUnreadCount), 2);
            } else {
                Logger.debug(
                        "Notifying of incoming multiparty chat notification with extracted chat ID '{}', sender name '{}' and global count '{}'.",
                        chatId, senderName == null ? "<none>" : senderName, globalUnreadCount);
                JSONObject notification = new JSONObject();
                notification.put("__type", pushBundle.getString("__type").split(":")[0]);
                notification.put("GlobalUnreadCount", globalUnreadCount);
                notification.put("ChatId", chatId);
                notification.put("State", Integer.parseInt(state));
                notification.put("Metadata", metadataArray);
                fireEvent(notification);
            }
        } catch (final JSONException | NumberFormatException e) {
            Logger.error(
                    "Failed to process multiparty chat state update response with metadata as the JSON could not be marshaled. See the exception for details.",
                    e);
        }
    }

    /**
     * Handles an unread message snippet push response which contains the older format without metadata.
     * @param pushBundle The push bundle to process.
     * @param notificationCentreAdd Specifies whether notifications should be added to the notification centre.
     */
    private void handleUnreadMessageSnippetPushResponsePreV161(final IBundleWrapper pushBundle, boolean notificationCentreAdd)
    {
        try {
            final String chatId = pushBundle.getString("ChatId");
            final String senderDisplayName = pushBundle.getString("SenderName");
            final String messageSnippet = pushBundle.getString("MessageSnippet");
            final String globalUnreadCount = pushBundle.getString("GlobalUnreadCount");
            final String unreadCountUpdate = pushBundle.getString("UnreadCountUpdate");
            // In this older format UnreadCountUpdate is a JSON array. The metadata format parses
            // it as a single object instead.
            final JSONArray updates = new JSONArray(unreadCountUpdate);

            if (notificationCentreAdd) {
                // Only the first update is used. An empty array throws JSONException, and the
                // bundle is then dropped.
                final int chatUnreadCount = updates.getJSONObject(0).getInt("UnreadCount");
                Logger.debug(
                        "Adding unread message notification immediately to notification center with extracted chat ID '{}', sender name '{}' and global count '{}'.",
                        chatId, senderDisplayName == null ? "<none>" : senderDisplayName, globalUnreadCount);
                this.notificationCentreManager.addPrivateMessageNotification(chatId, senderDisplayName, messageSnippet,
                        chatUnreadCount, Integer.parseInt(globalUnreadCount), 0);
            } else {
                Logger.debug(
                        "Notifying of unread message snippet push response with extracted chat ID '{}', sender name '{}' and global count '{}'.",
                        chatId, senderDisplayName == null ? "<none>" : senderDisplayName, globalUnreadCount);
                JSONObject notification = new JSONObject();
                notification.put("__type", pushBundle.getString("__type").split(":")[0]);
                notification.put("ChatId", chatId);
                // SenderId is read only for listeners. The notification centre path never uses it.
                notification.put("SenderId", pushBundle.getString("SenderId"));
                notification.put("SenderName", senderDisplayName);
                notification.put("MessageSnippet", messageSnippet);
                notification.put("GlobalUnreadCount", globalUnreadCount);
                notification.put("UnreadCountUpdate", updates);
                fireEvent(notification);
            }
        } catch (final JSONException | NumberFormatException e) {
            Logger.error(
                    "Failed to process unread message snippet response as the JSON could not be marshalled. See the exception for details.",
                    e);
        }
    }

    /**
     * Handles an unread count push response which contains the older format without metadata.
     * @param pushBundle The push bundle to raise incoming push notification for.
     * @param notificationCentreAdd Specifies whether notifications should be added to the notification centre.
     */
    private void handleUnreadCountPushResponsePreV161(IBundleWrapper pushBundle, boolean notificationCentreAdd)
    {
        try {
            final String chatId = pushBundle.getString("ChatId");
            // ChatType is parsed before branching, so a missing or non-numeric value fails both
            // the notification centre and listener paths.
            final int chatType = Integer.parseInt(pushBundle.getString("ChatType"));
            final String chatDisplayName = pushBundle.getString("ChatName");
            final String globalUnreadCount = pushBundle.getString("GlobalUnreadCount");
            final String unreadCountUpdate = pushBundle.getString("UnreadCountUpdate");
            final JSONArray updates = new JSONArray(unreadCountUpdate);

            if (notificationCentreAdd) {
                final JSONObject update = updates.getJSONObject(0);
                final String name = (chatDisplayName == null) ? chatId : chatDisplayName;
                final int count = update.getInt("UnreadCount");

                // Chat types other than 0 and 1 add nothing to the notification centre and log
                // nothing here.
                switch (chatType) {
                case 0:
                    Logger.debug(
                            "Adding unread private message notification immediately to notification center with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                            chatId, name, globalUnreadCount);
                    // This format carries no snippet, so an empty string is passed for private
                    // chats.
                    this.notificationCentreManager.addPrivateMessageNotification(chatId, name, "", count,
                            Integer.parseInt(globalUnreadCount), 0);
                    break;
                case 1:
                    Logger.debug(
                            "Adding unread group message notification immediately to notification center with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                            chatId, chatDisplayName, globalUnreadCount);
                    // Unlike the private case, the group case passes the chat name as received,
                    // which may be null, with no fallback to the chat ID.
                    this.notificationCentreManager.addGroupMessageNotification(chatId, chatDisplayName, count,
                            Integer.parseInt(globalUnreadCount), 1, null);
                    break;
                }
            } else {
                Logger.debug(
                        "Notifying of unread message push response with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                        chatId, chatDisplayName == null ? "<none>" : chatDisplayName, globalUnreadCount);
                JSONObject notification = new JSONObject();
                notification.put("__type", pushBundle.getString("__type").split(":")[0]);
                notification.put("ChatId", chatId);
                notification.put("ChatType", chatType);
                notification.put("ChatName", chatDisplayName);
                notification.put("GlobalUnreadCount", globalUnreadCount);
                notification.put("UnreadCountUpdate", updates);
                fireEvent(notification);
            }
        } catch (final JSONException | NumberFormatException e) {
            Logger.error(
                    "Failed to process unread count response as the JSON could not be marshalled. See the exception for details.",
                    e);
        }
    }

    /**
     * Handles an unread count push response which contains the new metadata format.
     * @param pushBundle The push bundle to process.
     * @param notificationCentreAdd Specifies whether notifications should be added to the notification centre.
     */
    private void handleUnreadCountPushResponse(final IBundleWrapper pushBundle, boolean notificationCentreAdd)
    {
        try {
            final String globalUnreadCount = pushBundle.getString("GlobalUnreadCount");
            final String metadata = pushBundle.getString("Metadata");
            final String chatId = pushBundle.getString("ChatId");
            final int chatType = Integer.parseInt(pushBundle.getString("ChatType"));
            final String unreadCountUpdate = pushBundle.getString("UnreadCountUpdate");
            // In the metadata format UnreadCountUpdate is a single object. It is forwarded to
            // listeners as that parsed object.
            final JSONObject unreadCountUpdateObject = new JSONObject(unreadCountUpdate);
            final int chatUnreadCount = unreadCountUpdateObject.getInt("UnreadCount");
            final JSONArray metadataArray = new JSONArray(metadata);
            String name = null, senderDisplayName = null, snippet = null;

            for (int i = 0, length = metadataArray.length(); i < length; i++) {
                final JSONObject current = metadataArray.getJSONObject(i);
                final String type = current.getString("__type").split(":")[0];

                if (type.equals("TargetChatNameUnreadMessageMetadata")) {
                    // The isNull checks turn a JSON null or an absent field into a Java null
                    // instead of reading it as a string.
                    name = current.isNull("ChatName") ? null : current.getString("ChatName");
                }

                else if (type.equals("SenderUnreadMessageMetadata")) {
                    senderDisplayName = current.isNull("SenderName") ? null : current.getString("SenderName");
                }

                else if (type.equals("MessageSnippetMessageMetadata")) {
                    snippet = current.isNull("Snippet") ? null : current.getString("Snippet");
                }
            }

            if (notificationCentreAdd) {
                // Private chats are titled by sender name, group chats by chat name, and
                // multiparty chats get both. Any other chat type is ignored without a log.
                switch (chatType) {
                case 0:
                    Logger.debug(
                            "Adding unread private message notification immediately to notification center with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                            chatId, senderDisplayName == null ? "<none>" : senderDisplayName, globalUnreadCount);
                    this.notificationCentreManager.addPrivateMessageNotification(chatId, senderDisplayName, snippet,
                            chatUnreadCount, Integer.parseInt(globalUnreadCount), 0);
                    break;
                case 1:
                    Logger.debug(
                            "Adding unread group message notification immediately to notification center with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                            chatId, name == null ? "<none>" : name, globalUnreadCount);
                    this.notificationCentreManager.addGroupMessageNotification(chatId, name, chatUnreadCount,
                            Integer.parseInt(globalUnreadCount), 1, snippet);
                    break;
                case 2:
                    Logger.debug(
                            "Adding unread multiparty message notification immediately to notification center with extracted ID '{}', chat name '{}' and global count '{}.",
                            chatId, name == null ? "<none>" : name, globalUnreadCount);
                    this.notificationCentreManager.addMultipartyMessageNotification(chatId, name, senderDisplayName,
                            snippet, chatUnreadCount, Integer.parseInt(globalUnreadCount), 2);
                    break;
                }
            } else {
                Logger.debug(
                        "Notifying of unread message push response with extracted chat ID '{}', chat name '{}' and global count '{}'.",
                        chatId, name == null ? "<none>" : name, globalUnreadCount);
                JSONObject notification = new JSONObject();
                notification.put("__type", pushBundle.getString("__type").split(":")[0]);
                notification.put("GlobalUnreadCount", globalUnreadCount);
                notification.put("ChatId", chatId);
                notification.put("ChatType", chatType);
                notification.put("UnreadCountUpdate", unreadCountUpdateObject);
                notification.put("Metadata", metadataArray);
                fireEvent(notification);
            }
        } catch (final JSONException | NumberFormatException e) {
            Logger.error(
                    "Failed to process unread count response as the JSON could not be marshaled. See the exception for details.",
                    e);
        }
    }

    /**
     * Defines the public constants for the push response type.
     */
    private static class PushResponseType
    {
        /**
         * These values are compared with the type after its colon suffix has been removed.
         */
        public static final String MultipartyChatStateUpdatePushResponse = "MultipartyChatStateUpdatePushResponse";

        public static final String PrivateChatStateUpdatePushResponse = "PrivateChatStateUpdatePushResponse";

        public static final String UnreadCountPushResponse = "UnreadCountPushResponse";

        public static final String UnreadMessageSnippetPushResponse = "UnreadMessageSnippetPushResponse";
    }
}
