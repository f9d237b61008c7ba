/*
 * Checks push handling end to end. Data messages go to whichever service the manifest declares for
 * the messaging action. The result is an inbox notification when no page has opened a push
 * connection, or onPushResponse events to the connected page, in arrival order and with no
 * notification. The tests also drive the PushPlugin actions that post notifications for the page,
 * FCM registration and token refresh, and notification taps through NotificationIntentActivity,
 * which either hand chat data to a registered page or launch the main activity and hold the data
 * until the page asks. Notifications are read back by a fixed tag and ID, so each post replaces
 * the last and only the latest is compared.
 */
package com.talvator.pushconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talvator.AppHarness;
import com.talvator.mindlinkmobile.MindLink;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The full wire type; the connected page receives only the part before the ':' as __type.
     */
    private static final String UnreadPrivateMessage = "UnreadCountPushResponse:#MindLink";
    /**
     * A sender entry and a snippet entry; together with an unread count of 2 they become the inbox
     * line "name (2): snippet".
     */
    private static final String AliceMetadata = "[{\"__type\":\"SenderUnreadMessageMetadata:#x\",\"SenderName\":\"Alice\"},"
            + "{\"__type\":\"MessageSnippetMessageMetadata:#x\",\"Snippet\":\"lunch at one?\"}]";

    private Application application;
    private NotificationManager notificationManager;

    @Before
    public void startProcess() throws Exception {
        AppHarness.resetProcessState();
        this.application = RuntimeEnvironment.getApplication();
        this.notificationManager = (NotificationManager) this.application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers an intent to the service that the manifest declares for its action. */
    private void startService(String action, String... extras) throws Exception {
        // Restricting the intent to this package makes resolveService pick only this app's
        // declared service.
        Intent intent = new Intent(action).setPackage(this.application.getPackageName());
        // Extras come as name and value pairs, so the count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ResolveInfo service = this.application.getPackageManager().resolveService(intent, 0);
        // Creates and starts the resolved service directly, with start flags 0 and start ID 1.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(android.app.Service.class), intent)
                .create().startCommand(0, 1);
    }

    private void push(String... extras) throws Exception {
        // Message pushes go to the service declared for the Firebase messaging action.
        this.startService("com.google.firebase.MESSAGING_EVENT", extras);
    }

    private void pushAliceMessage() throws Exception {
        // Every extra is a string, including the JSON for the unread count update and the
        // metadata, as in a real data message.
        this.push("__type", UnreadPrivateMessage, "GlobalUnreadCount", "3", "ChatId", "alice", "ChatType", "0",
                "UnreadCountUpdate", "{\"UnreadCount\":2}", "Metadata", AliceMetadata);
    }

    private Notification posted() {
        // Returns null when nothing is posted under this tag and ID, which the tests use to check
        // for cancelled or skipped notifications.
        return shadowOf(this.notificationManager).getNotification("mindlink", 237);
    }

    private static String[] lines(Notification notification) {
        // The inbox-style lines; a notification without them throws here.
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = lines[i].toString();
        }
        return result;
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void pushWhileTheAppIsNotStartedPostsTheInboxNotification() throws Exception {
        // No harness is started, so no page is connected and the push must become a notification.
        this.pushAliceMessage();

        Notification notification = this.posted();
        assertEquals("mindlink-new-private-messages", notification.getChannelId());
        // The title comes from GlobalUnreadCount (3 here), not from the chat's own unread count.
        assertEquals("3 unread messages", title(notification));
        assertEquals("Alice (2): lunch at one?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new String[] {"Alice (2): lunch at one?"}, lines(notification));

        // An older-format message (no Metadata) for a group adds its line, newest first.
        this.push("__type", UnreadPrivateMessage, "GlobalUnreadCount", "4", "ChatId", "team", "ChatType", "1",
                "ChatName", "Team", "UnreadCountUpdate", "[{\"UnreadCount\":1}]");
        // ChatType 1 posts on the group channel, where the first push, with ChatType 0, used the
        // private channel.
        notification = this.posted();
        assertEquals("mindlink-new-group-messages", notification.getChannelId());
        assertEquals("4 unread messages", title(notification));
        // The older format gives the unread count inside an array; one unread message makes the
        // singular "1 unread message in Team" line, placed above the earlier line.
        assertArrayEquals(new String[] {"1 unread message in Team", "Alice (2): lunch at one?"}, lines(notification));
    }

    @Test
    public void everyMessageTypePostsWithAndWithoutMetadataAndOneWithoutTypePostsNothing() throws Exception {
        // A push without __type posts nothing.
        this.push("ChatId", "alice", "GlobalUnreadCount", "1");
        assertNull(this.posted());

        // Older formats: a private chat without a chat name falls back to its ID.
        this.push("__type", "PrivateChatStateUpdatePushResponse", "ChatId", "carol", "GlobalCount", "0",
                "PrivateChatStateUpdate", "{\"Message\":\"are you there?\"}");
        // This older format carries the count as GlobalCount.
        assertEquals("New conversation", title(this.posted()));
        // With no chat name the chat ID stands in, and the message text follows a colon.
        assertEquals("carol started a conversation: are you there?", lines(this.posted())[0]);

        this.push("__type", "UnreadMessageSnippetPushResponse", "ChatId", "dave", "SenderName", "Dave",
                "MessageSnippet", "ok", "GlobalUnreadCount", "2", "UnreadCountUpdate", "[{\"UnreadCount\":1}]");
        // The older snippet format takes the sender and snippet from top-level extras and the
        // unread count from the update array.
        assertEquals("Dave (1): ok", lines(this.posted())[0]);

        // Metadata formats.
        this.push("__type", "PrivateChatStateUpdatePushResponse", "ChatId", "erin", "GlobalUnreadCount", "2", "State", "1",
                "Metadata", "[{\"__type\":\"SenderUnreadMessageMetadata\",\"SenderName\":\"Erin\"}]");
        // Metadata supplies the sender name; with no snippet, the line has no colon part.
        assertEquals("Erin started a conversation", lines(this.posted())[0]);
        // The title follows GlobalUnreadCount, here 2.
        assertEquals("2 unread messages", title(this.posted()));

        this.push("__type", "MultipartyChatStateUpdatePushResponse", "ChatId", "mp", "GlobalUnreadCount", "0", "State", "1",
                "Metadata", "[{\"__type\":\"SenderUnreadMessageMetadata\",\"SenderName\":\"Frank\"}]");
        // A multiparty chat-state push uses the incoming-conversations channel.
        assertEquals("mindlink-incoming-conversations", this.posted().getChannelId());
        assertEquals("New multiparty conversation", title(this.posted()));
        assertEquals("Frank added you to a conversation", lines(this.posted())[0]);
        this.push("__type", "MultipartyChatStateUpdatePushResponse", "ChatId", "mp", "GlobalUnreadCount", "0", "State", "1");
        // Without Metadata, the line falls back to the title text.
        assertEquals("New multiparty conversation", lines(this.posted())[0]);

        // ChatType 2 is multiparty; substring(1) drops the opening bracket so the sender and
        // snippet entries join the target-chat entry in one array.
        this.push("__type", UnreadPrivateMessage, "GlobalUnreadCount", "9", "ChatId", "mp", "ChatType", "2",
                "UnreadCountUpdate", "{\"UnreadCount\":4}", "Metadata",
                "[{\"__type\":\"TargetChatNameUnreadMessageMetadata\",\"ChatName\":\"Launch\"}," + AliceMetadata.substring(1));
        // With a target chat name, the line reads "sender in chat: snippet".
        assertEquals("Alice in Launch: lunch at one?", lines(this.posted())[0]);
        // Three earlier chats keep a line each, while all three pushes for chat mp share one line
        // that the latest replaces, giving four lines.
        assertEquals("the multiparty chat keeps one line", 4, lines(this.posted()).length);
    }

    @Test
    public void connectedPageGetsPushResponsesInOrderAndNoNotification() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            // The page is still loading: the message waits for openPushConnection.
            this.pushAliceMessage();
            this.push("__type", "UnreadMessageSnippetPushResponse", "ChatId", "dave", "SenderId", "d1", "SenderName", "Dave",
                    "MessageSnippet", "ok", "GlobalUnreadCount", "4", "UnreadCountUpdate", "[{\"UnreadCount\":1}]");
            // Neither queued push reaches the page before the connection opens.
            assertFalse(app.arrives(null, "javascript:window.plugins.pushNotification.onPushResponse", 200));

            // Opening the connection without FCM registration flushes the queued pushes to the
            // page in the order they arrived.
            assertTrue(app.call("PushPlugin", "openPushConnection", "[{\"registerWithFcm\":false}]").ok);
            JSONObject first = app.event("onPushResponse");
            // The page sees __type without its suffix, and UnreadCountUpdate and Metadata arrive
            // parsed as JSON rather than as strings.
            assertEquals("UnreadCountPushResponse", first.getString("__type"));
            assertEquals("alice", first.getString("ChatId"));
            assertEquals(2, first.getJSONObject("UnreadCountUpdate").getInt("UnreadCount"));
            assertEquals("Alice", first.getJSONArray("Metadata").getJSONObject(0).getString("SenderName"));
            // The second event is the second push, which confirms the order.
            assertEquals("Dave", app.event("onPushResponse").getString("SenderName"));

            this.push("__type", "PrivateChatStateUpdatePushResponse", "ChatId", "carol", "GlobalCount", "1",
                    "PrivateChatStateUpdate", "{\"Message\":\"hi\"}");
            JSONObject third = app.event("onPushResponse");
            assertEquals("carol", third.getString("ChatId"));
            // No ChatName is added when the push did not carry one.
            assertFalse(third.has("ChatName"));
            assertEquals("hi", third.getJSONObject("PrivateChatStateUpdate").getString("Message"));
            // With a page connected, the push becomes an event only and no notification is posted.
            assertNull(this.posted());
        }
    }

    @Test
    public void openPushConnectionRegistersWithFcmAndReportsBadArgumentsAsRegistrationErrors() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            // With registration requested, onRegistered carries the current FirebaseInstanceId
            // token.
            assertTrue(app.call("PushPlugin", "openPushConnection", "[{\"registerWithFcm\":true}]").ok);
            assertEquals(FirebaseInstanceId.getInstance().getToken(), app.event("onRegistered").getString("registrationId"));

            // The call still succeeds without registerWithFcm, and the failure is reported through
            // onRegistered with an error and no registration ID.
            assertTrue(app.call("PushPlugin", "openPushConnection", "[{}]").ok);
            JSONObject failure = app.event("onRegistered");
            assertTrue(failure.has("error"));
            assertFalse(failure.has("registrationId"));

            // A token refresh reaches the connected page.
            this.startService("com.google.firebase.INSTANCE_ID_EVENT");
            assertEquals(FirebaseInstanceId.getInstance().getToken(), app.event("onRefresh").getString("registrationId"));
        }
    }

    @Test
    public void addNotificationActionsPostWhatThePageGives() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            assertTrue(app.call("PushPlugin", "addIncomingPrivateChatNotification",
                    "[{\"id\":\"p1\",\"displayName\":\"Agent Smith\",\"messageSnippet\":\"hello\",\"globalCount\":0}]").ok);
            assertEquals("mindlink-incoming-conversations", this.posted().getChannelId());
            assertEquals("New conversation", title(this.posted()));
            assertEquals("Agent Smith started a conversation: hello", lines(this.posted())[0]);

            assertTrue(app.call("PushPlugin", "addPrivateMessageNotification",
                    "[{\"id\":\"p1\",\"displayName\":\"Agent Smith\",\"unreadCount\":1,\"globalCount\":1}]").ok);
            // The same id replaces the earlier line for that chat instead of adding a second line.
            assertArrayEquals(new String[] {"1 unread message from Agent Smith"}, lines(this.posted()));
            assertEquals("1 unread message", title(this.posted()));

            assertTrue(app.call("PushPlugin", "addGroupNotification",
                    "[{\"id\":\"g1\",\"groupName\":null,\"unreadCount\":3,\"globalCount\":4}]").ok);
            assertEquals("3 unread group messages", lines(this.posted())[0]);

            assertTrue(app.call("PushPlugin", "addMultipartyNotification",
                    "[{\"id\":\"m1\",\"senderName\":\"Ann\",\"messageSnippet\":\"go\",\"unreadCount\":1,\"globalCount\":5}]").ok);
            // With no chat name, the multiparty line says "in a conversation".
            assertEquals("Ann in a conversation: go", lines(this.posted())[0]);

            assertTrue(app.call("PushPlugin", "addIncomingMultipartyChatNotification",
                    "[{\"id\":\"m2\",\"globalCount\":6}]").ok);
            assertEquals("New multiparty conversation", lines(this.posted())[0]);
            assertEquals("6 unread messages", title(this.posted()));

            // A missing id fails with a fixed prefix followed by the underlying error text.
            AppHarness.Message missingId = app.call("PushPlugin", "addGroupNotification", "[{\"unreadCount\":1,\"globalCount\":1}]");
            assertFalse(missingId.ok);
            assertTrue(missingId.text(), missingId.text().startsWith("Could not add group notification: "));

            AppHarness.Message unknown = app.call("PushPlugin", "addSomething", "[]");
            assertFalse(unknown.ok);
            // Unknown actions fail with a message naming the action.
            assertEquals("Could not process unknown action: addSomething", unknown.text());
        }
    }

    @Test
    public void notificationTapBeforeRegistrationLaunchesTheAppAndIsHandedOnOnce() throws Exception {
        // chatType is sent as an int extra, and the page reads it back as an int.
        Intent tap = new Intent(this.application, NotificationIntentActivity.class).putExtra("chatId", "alice").putExtra("chatType", 0);
        ActivityController<NotificationIntentActivity> tapped = Robolectric.buildActivity(NotificationIntentActivity.class, tap).create();
        // The tap activity finishes itself during onCreate.
        assertTrue(tapped.get().isFinishing());
        // With no page registered, the tap launches the main activity.
        Intent launched = shadowOf(this.application).getNextStartedActivity();
        assertEquals(MindLink.class.getName(), launched.getComponent().getClassName());

        try (AppHarness app = AppHarness.start()) {
            app.call("PushPlugin", "openPushConnection", "[{\"registerWithFcm\":false}]");
            // The held tap data is returned once; the second call gets an empty object.
            JSONObject pending = app.call("PushPlugin", "registerForRemoteInvocationData", "[]").json();
            assertEquals("alice", pending.getString("chatId"));
            assertEquals(0, pending.getInt("chatType"));
            assertEquals(0, app.call("PushPlugin", "registerForRemoteInvocationData", "[]").json().length());

            // Registered: a tap goes straight to the page and starts nothing.
            tap.putExtra("chatId", "team").putExtra("chatType", 1);
            // Once a page has registered, a tap goes straight to the page as an event and starts
            // no activity.
            assertTrue(Robolectric.buildActivity(NotificationIntentActivity.class, tap).create().get().isFinishing());
            JSONObject invocation = app.event("handleLaunchedWithRemoteInvocation");
            assertEquals("team", invocation.getString("chatId"));
            assertEquals(1, invocation.getInt("chatType"));
            assertNull(shadowOf(this.application).getNextStartedActivity());
        }
    }

    @Test
    public void notificationTapAfterThePageIsGoneLaunchesTheAppAgain() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            app.call("PushPlugin", "openPushConnection", "[{\"registerWithFcm\":false}]");
            // The page registers, then the harness closes, so no page remains to receive the next
            // tap.
            app.call("PushPlugin", "registerForRemoteInvocationData", "[]");
        }
        Intent tap = new Intent(this.application, NotificationIntentActivity.class).putExtra("chatId", "team").putExtra("chatType", 1);
        Robolectric.buildActivity(NotificationIntentActivity.class, tap).create();
        // With the page gone, the tap launches the main activity again and holds its data.
        assertEquals(MindLink.class.getName(), shadowOf(this.application).getNextStartedActivity().getComponent().getClassName());

        try (AppHarness app = AppHarness.start()) {
            // The new page gets the held data when it asks.
            assertEquals("team", app.call("PushPlugin", "registerForRemoteInvocationData", "[]").json().getString("chatId"));
        }
    }

    @Test
    public void pauseCancelsNotificationsAndResumeAlsoClearsTheInbox() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            // The id and display name are filled in per call; each call uses a new id, so each
            // adds a line.
            String add = "[{\"id\":\"%s\",\"displayName\":\"%s\",\"unreadCount\":1,\"globalCount\":1}]";
            app.call("PushPlugin", "addPrivateMessageNotification", String.format(add, "a", "Ann"));
            // Pausing cancels the posted notification.
            app.controller.pause();
            assertNull(this.posted());

            app.call("PushPlugin", "addPrivateMessageNotification", String.format(add, "b", "Bob"));
            // While paused, the inbox is kept, so the second post shows both lines.
            assertEquals(2, lines(this.posted()).length);
            // Resuming cancels the notification and also clears the inbox.
            app.controller.resume();
            assertNull(this.posted());

            app.call("PushPlugin", "addPrivateMessageNotification", String.format(add, "c", "Cy"));
            // After the resume, only the newest message's line remains.
            assertArrayEquals(new String[] {"1 unread message from Cy"}, lines(this.posted()));
        }
    }
}
