/*
 * Posts the app's chat notifications to Android and keeps them in step with an inbox model. Each
 * add method hands a runnable to the action queue. Inside it the runnable records the event in the
 * shared InboxNotificationModel and sets the model's unread count or title. It then copies the
 * model's lines into an inbox style, builds a pending intent that opens NotificationIntentActivity
 * with the chat ID and type, and posts the result under one fixed tag and ID, replacing whatever
 * was shown before. On Android 8.0 and later, initialize must run before any add, because it
 * registers the three channels the builders name.
 */
package com.talvator.pushconnection;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.talvator.common.ChatNotificationLine;
import com.talvator.common.IRunnableQueue;
import com.talvator.common.pushconnection.INotificationCenterManager;
import com.talvator.common.pushconnection.InboxNotificationModel;
import com.talvator.mindlinkmobile.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The notification center manager implementation for Mindlink.
 * The primary purpose of this class is to add notifications to the notification manager of Android and track notifications added.
 */
public class NotificationCenterManager implements INotificationCenterManager {

    /**
     * The ID that is used to substantiate all Mindlink notifications.
     */
    public static final int NOTIFICATION_ID = 237;

    /**
     * The tag that is used to substantiate all Mindlink notifications.
     */
    public static final String NOTIFICATION_TAG = "mindlink";

    /**
     * The ID that is used to notify the user of incoming chats.
     */
    private static final String INCOMING_CONVERSATIONS_CHANNEL_ID = "mindlink-incoming-conversations";

    /**
     * The ID that is used to notify the user of new private messages.
     */
    private static final String NEW_PRIVATE_MESSAGES_CHANNEL_ID = "mindlink-new-private-messages";

    /**
     * The ID that is used to notify the user of new group messages.
     */
    private static final String NEW_GROUP_MESSAGES_CHANNEL_ID = "mindlink-new-group-messages";

    /**
     * The Mindlink signature green color represented as 8-bit RGB.
    */
    private static final int MindLinkGreen = Color.rgb(124, 194, 66);

    /**
     * The logger used in the API to track and document interesting information about the component.
     */
    private static final Logger Logger = LoggerFactory.getLogger(NotificationCenterManager.class);

    /**
     * Holds the lines, title and context text that every posted notification is built from. The
     * add methods and reset change it only inside runnables given to notificationActionQueue. Each
     * new notification therefore carries what earlier adds put into the model, until reset clears
     * it.
     */
    private InboxNotificationModel inboxNotificationModel;

    /**
     * Every add and reset passes its work here instead of touching the model or the notification
     * manager directly.
     */
    private IRunnableQueue notificationActionQueue;

    /**
     * The Android notifiction manager used to notify the user of Mindlink events.
     */
    private NotificationManager notificationManager;

    /**
     * Used to build the open-chat intent, the pending intent and each builder, and to read channel
     * names and descriptions from string resources.
     */
    private Context context;

    /**
     * Create a new instance of NotificationCenterManager from the given {@code NotificationManager}.
     * @param notificationManager The notification manager which adds and notifies the user of incoming notifcations.
     */
    public NotificationCenterManager(NotificationManager notificationManager, Context context, InboxNotificationModel notificationModel, IRunnableQueue notificationActionQueue) {
        // No argument is checked for null. A null one only surfaces when it is used: initialize
        // lets the exception through, while the queued runnables catch and log it.
        this.notificationManager = notificationManager;
        this.context = context;
        this.inboxNotificationModel = notificationModel;
        this.notificationActionQueue = notificationActionQueue;
    }

    /**
     * Initialize the notification center manager.
     */
    public void initialize() {
        // Notification channels exist only from API 26 (Android 8.0). Below that, this method does
        // nothing and the channel IDs given to the builders are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel newIncomingConversationsChannel = this.createIncomingConversationsChannel();
            NotificationChannel newPrivateMessagesChannel = this.createNewPrivateMessagesChannel();
            NotificationChannel newGroupMessagesChannel = this.createNewGroupMessagesChannel();

            // Registering a channel whose ID already exists does not recreate it, and an app
            // cannot raise a channel's importance afterwards. The IMPORTANCE_HIGH set in the
            // factory methods therefore only takes effect on first registration.
            this.notificationManager.createNotificationChannel(newIncomingConversationsChannel);
            this.notificationManager.createNotificationChannel(newPrivateMessagesChannel);
            this.notificationManager.createNotificationChannel(newGroupMessagesChannel);

            Logger.info("Successfully registered notification channels.");
        }
    }

    /**
     * Records a new private conversation in the model and reposts the single summary notification
     * on the incoming conversations channel. chatType is not interpreted here; it only travels in
     * the intent extras to NotificationIntentActivity.
     */
    public void addIncomingPrivateChatNotification(final String chatId, final String agentDisplayNameWithTitle, final String contextText, final int globalUnreadCount, final int chatType) {
        this.notificationActionQueue.enqueueAndRun(new Runnable() {
            public void run() {
                // Any exception from the model, the builder or the notify call is caught and
                // logged below. A failure drops this one notification without the exception
                // leaving the runnable.
                try {
                    inboxNotificationModel.addIncomingPrivateChatNotification(chatId, agentDisplayNameWithTitle, contextText);

                    // A global count of zero leaves the model's count alone and gives it the
                    // incoming private conversation title instead. Any other value, for example 3,
                    // is stored in the model, and the title is whatever getTitle then returns.
                    if (globalUnreadCount == 0) {
                        inboxNotificationModel.setIncomingPrivateConversationTitle();
                    } else {
                        inboxNotificationModel.setGlobalUnreadCount(globalUnreadCount);
                    }

                    // The style is rebuilt from every line the model now holds, in the order
                    // getLines returns them. Lines from earlier adds therefore reappear in this
                    // notification.
                    NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();

                    for (ChatNotificationLine chatNotificationLine : inboxNotificationModel.getLines()) {
                        notificationStyle.addLine(chatNotificationLine.getText());
                    }

                    Intent openChatIntent = new Intent(context, NotificationIntentActivity.class);
                    openChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    openChatIntent.putExtra("chatId", chatId);
                    openChatIntent.putExtra("chatType", chatType);
                    // Android treats intents that differ only in extras as equal when matching
                    // pending intents, so the chat ID is also set as the action. Each chat then
                    // gets its own pending intent, and FLAG_UPDATE_CURRENT only refreshes the
                    // extras of that chat's existing one. Without the action, request code 0 would
                    // make every chat share one pending intent.
                    openChatIntent.setAction(chatId);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // setDefaults applies sound, vibration and lights only below Android 8.0; from
                    // then on the channel's settings decide them. setNumber receives the raw
                    // global count, including 0. setAutoCancel removes the notification once it is
                    // tapped.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, INCOMING_CONVERSATIONS_CHANNEL_ID)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_notification_sml)
                        .setColor(MindLinkGreen)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(inboxNotificationModel.getTitle())
                        .setTicker(inboxNotificationModel.getTitle())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentText(inboxNotificationModel.getContextText())
                        .setStyle(notificationStyle)
                        .setNumber(globalUnreadCount);

                    // Every post uses the same tag and ID, so it replaces the previous
                    // notification instead of adding a second. The notification shown reflects the
                    // latest model state and the intent of the chat added last: after adds for
                    // chat A and then chat B, tapping opens B.
                    notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, mBuilder.build());

                    Logger.info("Added notification of incoming private chat '{}' with display name '{}' and global count '{}' to the notification manager.",
                        chatId,
                        agentDisplayNameWithTitle,
                        globalUnreadCount
                    );
                } catch(Exception ex) {
                    Logger.error("Failed to add incoming private chat notification for chat '{}'. See the exception for details.", chatId, ex);
                }
            }
        });
    }

    /**
     * Follows the same steps as addIncomingPrivateChatNotification for a new multiparty
     * conversation. The model gets only the chat ID and originator name, and a zero global count
     * selects the incoming multiparty title.
     */
    public void addIncomingMultipartyChatNotification(final String chatId, final String chatOriginatorName, final int globalUnreadCount, final int chatType) {
        this.notificationActionQueue.enqueueAndRun(new Runnable() {
            public void run() {
                try {
                    inboxNotificationModel.addIncomingMultipartyChatNotification(chatId, chatOriginatorName);

                    if (globalUnreadCount == 0) {
                        inboxNotificationModel.setIncomingMultipartyConversationTitle();
                    } else {
                        inboxNotificationModel.setGlobalUnreadCount(globalUnreadCount);
                    }
                    
                    NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();

                    for (ChatNotificationLine chatNotificationLine : inboxNotificationModel.getLines()) {
                        notificationStyle.addLine(chatNotificationLine.getText());
                    }

                    Intent openChatIntent = new Intent(context, NotificationIntentActivity.class);
                    openChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    openChatIntent.putExtra("chatId", chatId);
                    openChatIntent.putExtra("chatType", chatType);
                    openChatIntent.setAction(chatId);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Posted on the incoming conversations channel, the same channel as incoming
                    // private chats.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, INCOMING_CONVERSATIONS_CHANNEL_ID)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_notification_sml)
                        .setColor(MindLinkGreen)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(inboxNotificationModel.getTitle())
                        .setTicker(inboxNotificationModel.getTitle())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentText(inboxNotificationModel.getContextText())
                        .setStyle(notificationStyle)
                        .setNumber(globalUnreadCount);

                    notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, mBuilder.build());

                    Logger.info("Added notification of incoming multiparty chat with originator name '{}' and global count '{}' to the notification manager.",
                        chatOriginatorName,
                        globalUnreadCount
                    );
                } catch(Exception ex) {
                    Logger.error("Failed to add incoming multiparty chat notification for chat '{}'. See the exception for details.", chatId, ex);
                }
            }
        });
    }

    /**
     * Handles a new message in an existing private chat and posts it on the private messages
     * channel. chatStreamUnreadCount and contextText go to the model's add call; the global count
     * goes to the model and to setNumber.
     */
    public void addPrivateMessageNotification(final String chatId, final String chatDisplayName, final String contextText, final int chatStreamUnreadCount, final int globalUnreadCount, final int chatType) {
       this.notificationActionQueue.enqueueAndRun(new Runnable() {
            public void run() {
                try {
                    inboxNotificationModel.addPrivateMessageNotification(chatId, chatDisplayName, chatStreamUnreadCount, contextText);
                    // Unlike the incoming-chat adds, this has no zero case: a count of 0 is stored
                    // as is and the title is not switched.
                    inboxNotificationModel.setGlobalUnreadCount(globalUnreadCount);
                    
                    NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();

                    for (ChatNotificationLine chatNotificationLine : inboxNotificationModel.getLines()) {
                        notificationStyle.addLine(chatNotificationLine.getText());
                    }

                    Intent openChatIntent = new Intent(context, NotificationIntentActivity.class);
                    openChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    openChatIntent.putExtra("chatId", chatId);
                    openChatIntent.putExtra("chatType", chatType);
                    openChatIntent.setAction(chatId);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NEW_PRIVATE_MESSAGES_CHANNEL_ID)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_notification_sml)
                        .setColor(MindLinkGreen)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(inboxNotificationModel.getTitle())
                        .setTicker(inboxNotificationModel.getTitle())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentText(inboxNotificationModel.getContextText())
                        .setStyle(notificationStyle)
                        .setNumber(globalUnreadCount);

                    notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, mBuilder.build());

                    Logger.info("Added private message notification in chat '{}' with display name '{}', unread count '{}' and global count '{}' to the notification manager.", 
                        chatId,
                        chatDisplayName,
                        chatStreamUnreadCount,
                        globalUnreadCount
                    );
                } catch(Exception ex) {
                    Logger.error("Failed to add private message notification for chat '{}'. See the exception for details.", chatId, ex);
                }
            }
        });
    }

    /**
     * Follows addPrivateMessageNotification step for step, also passing the sender name to the
     * model. It posts on NEW_PRIVATE_MESSAGES_CHANNEL_ID, so these notifications follow that
     * channel's user settings.
     */
    public void addMultipartyMessageNotification(final String chatId, final String chatDisplayName, final String senderDisplayName, final String contextText, final int chatStreamUnreadCount, final int globalUnreadCount, final int chatType) {
        this.notificationActionQueue.enqueueAndRun(new Runnable() {
            public void run() {
                try {
                    inboxNotificationModel.addMultipartyMessageNotification(chatId, chatDisplayName, senderDisplayName, contextText, chatStreamUnreadCount);
                    inboxNotificationModel.setGlobalUnreadCount(globalUnreadCount);
                    
                    NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();

                    for (ChatNotificationLine chatNotificationLine : inboxNotificationModel.getLines()) {
                        notificationStyle.addLine(chatNotificationLine.getText());
                    }

                    Intent openChatIntent = new Intent(context, NotificationIntentActivity.class);
                    openChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    openChatIntent.putExtra("chatId", chatId);
                    openChatIntent.putExtra("chatType", chatType);
                    openChatIntent.setAction(chatId);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NEW_PRIVATE_MESSAGES_CHANNEL_ID)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_notification_sml)
                        .setColor(MindLinkGreen)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(inboxNotificationModel.getTitle())
                        .setTicker(inboxNotificationModel.getTitle())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentText(inboxNotificationModel.getContextText())
                        .setStyle(notificationStyle)
                        .setNumber(globalUnreadCount);

                    notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, mBuilder.build());

                    Logger.info("Added multiparty message notification in chat '{}' with display name '{}', sender name '{}', unread count '{}' and global count '{}' to the notification manager.", 
                        chatId,
                        chatDisplayName,
                        senderDisplayName,
                        chatStreamUnreadCount,
                        globalUnreadCount
                    );
                } catch(Exception ex) {
                    Logger.error("Failed to add multiparty message notification for chat '{}'. See the exception for details.", chatId, ex);
                }
            }
        });
    }

    /**
     * chatUnreadCount goes to the model's add call. chatStreamUnreadCount is used both as the
     * model's global count and as the notification number.
     */
    public void addGroupMessageNotification(final String chatId, final String chatName, final int chatUnreadCount, final int chatStreamUnreadCount, final int chatType, final String contextText) {
        this.notificationActionQueue.enqueueAndRun(new Runnable() {
            public void run() {
                try {
                    inboxNotificationModel.addGroupMessageNotification(chatId, chatName, chatUnreadCount);
                    inboxNotificationModel.setGlobalUnreadCount(chatStreamUnreadCount);
                    
                    NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();

                    for (ChatNotificationLine chatNotificationLine : inboxNotificationModel.getLines()) {
                        notificationStyle.addLine(chatNotificationLine.getText());
                    }

                    Intent openChatIntent = new Intent(context, NotificationIntentActivity.class);
                    openChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    openChatIntent.putExtra("chatId", chatId);
                    openChatIntent.putExtra("chatType", chatType);
                    openChatIntent.setAction(chatId);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Posted on the group messages channel; no other add method uses it.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NEW_GROUP_MESSAGES_CHANNEL_ID)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_notification_sml)
                        .setColor(MindLinkGreen)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(inboxNotificationModel.getTitle())
                        .setTicker(inboxNotificationModel.getTitle())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentText(inboxNotificationModel.getContextText())
                        .setStyle(notificationStyle)
                        .setNumber(chatStreamUnreadCount);

                    notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, mBuilder.build());

                    Logger.info("Added group message notification in chat '{}' with display name '{}', unread count '{}' and global count '{}' to the notification manager.", 
                        chatId,
                        chatName,
                        chatUnreadCount,
                        chatStreamUnreadCount
                    );
                } catch(Exception ex) {
                    Logger.error("Failed to add a group message notification for chat '{}'. See the exception for details.", chatId, ex);
                }
            }
        });
    }

    /**
     * Clears the model first so the next add starts with no lines, then removes every notification
     * this app has posted, not only those with NOTIFICATION_TAG. It runs through the action queue,
     * after any add already queued, so no add works on the model while it is cleared.
     */
    public void reset() {
        this.notificationActionQueue.enqueueAndRun(new Runnable() {
            public void run() {
                try {
                    inboxNotificationModel.reset();
                    // If the model reset throws, the exception skips cancelAll, so the
                    // notification already shown stays until the next successful post or reset.
                    notificationManager.cancelAll();

                    Logger.info("Removed all notifications from the notification manager.");
                } catch (Exception ex) {
                    Logger.error("Failed to remove all notifications. See the exception for details.", ex);
                }
            }
        });
    }

    /**
     * Channel for new conversations, used by both incoming-chat adds. It is marked for API 26
     * because NotificationChannel does not exist earlier; only initialize calls it, behind its
     * version check.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createIncomingConversationsChannel() {
        CharSequence channelName = context.getString(R.string.mlm_notification_channel_incoming_name);
        String channelDescription = context.getString(R.string.mlm_notification_channel_incoming_description);

        NotificationChannel notificationChannel = new NotificationChannel(INCOMING_CONVERSATIONS_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(channelDescription);

        return notificationChannel;
    }

    /**
     * Channel named by the private and multiparty message adds. Its name and description are read
     * from string resources and shown in the system's notification settings.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createNewPrivateMessagesChannel() {
        CharSequence channelName = context.getString(R.string.mlm_notification_channel_private_message_name);
        String channelDescription = context.getString(R.string.mlm_notification_channel_private_message_description);

        NotificationChannel notificationChannel = new NotificationChannel(NEW_PRIVATE_MESSAGES_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(channelDescription);

        return notificationChannel;
    }

    /**
     * Channel named only by group message adds. It uses the same high importance as the other two
     * channels.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createNewGroupMessagesChannel() {
        CharSequence channelName = context.getString(R.string.mlm_notification_channel_group_message_name);
        String channelDescription = context.getString(R.string.mlm_notification_channel_group_message_description);

        NotificationChannel notificationChannel = new NotificationChannel(NEW_GROUP_MESSAGES_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(channelDescription);

        return notificationChannel;
    }
}
