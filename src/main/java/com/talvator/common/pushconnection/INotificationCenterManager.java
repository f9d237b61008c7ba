package com.talvator.common.pushconnection;

/**
 * Adds Mindlink events to the device's notification center and clears them.
 */
public interface INotificationCenterManager {

    /**
     * Registers what the notification center needs before the first notification is added.
     */
    void initialize();

    /**
     * Adds a notification of an incoming private conversation.
     */
    void addIncomingPrivateChatNotification(String chatId, String agentDisplayNameWithTitle, String contextText, int globalUnreadCount, int chatType);

    /**
     * Adds a notification of an incoming multiparty conversation.
     */
    void addIncomingMultipartyChatNotification(String chatId, String chatOriginatorName, int globalUnreadCount, int chatType);

    /**
     * Adds a notification of unread private messages.
     */
    void addPrivateMessageNotification(String chatId, String chatDisplayName, String contextText, int chatStreamUnreadCount, int globalUnreadCount, int chatType);

    /**
     * Adds a notification of unread multiparty messages.
     */
    void addMultipartyMessageNotification(String chatId, String chatDisplayName, String senderDisplayName, String contextText, int chatStreamUnreadCount, int globalUnreadCount, int chatType);

    /**
     * Adds a notification of unread group messages.
     */
    void addGroupMessageNotification(String chatId, String chatName, int chatUnreadCount, int chatStreamUnreadCount, int chatType, String contextText);

    /**
     * Removes all notifications and clears the notification state.
     */
    void reset();
}
