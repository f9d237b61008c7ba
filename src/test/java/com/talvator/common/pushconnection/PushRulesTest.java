/*
 * Tests three push rules. The first is the inbox model's five-line limit and move-to-front order.
 * The second is the push response coordinator's routing by plugin state: to the notification
 * center while headless, queued while initializing, and handed to listeners once initialized. The
 * third is the remote invocation coordinator keeping only the latest tap until registration. Only
 * the inbox test reads the application's string resources through Robolectric.
 */
package com.talvator.common.pushconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvator.common.ChatNotificationLine;
import com.talvator.common.LimitedArrayList;
import com.talvator.common.RunnableQueue;
import com.talvator.pushconnection.ApplicationContextStringWrapper;
import com.talvator.pushconnection.BundleWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    /**
     * Builds a push bundle that the coordinator accepts, with numeric chat type 1, a global unread
     * count and an unread-count update list; the caller varies only the type and chat ID.
     */
    private static BundleWrapper message(String type, String chatId) {
        Map<String, String> data = new HashMap<>();
        data.put("__type", type);
        data.put("ChatId", chatId);
        data.put("ChatType", "1");
        data.put("GlobalUnreadCount", "1");
        data.put("UnreadCountUpdate", "[{\"UnreadCount\":1}]");
        return new BundleWrapper(data);
    }

    @Test
    public void inboxKeepsTheFiveNewestChatsAndMovesAnUpdatedChatToTheTop() {
        InboxNotificationModel model = new InboxNotificationModel(new ApplicationContextStringWrapper(RuntimeEnvironment.getApplication()));
        // Six group chats against the limit of five: g1 falls off and the list becomes g6, g5, g4,
        // g3, g2.
        for (int chat = 1; chat <= 6; chat++) {
            model.addGroupMessageNotification("g" + chat, "Group " + chat, chat);
        }
        // Updating g3 moves it to the front without dropping another chat, giving g3, g6, g5, g4,
        // g2; the empty snippet selects the no-snippet private text.
        model.addPrivateMessageNotification("g3", "Gail", 1, "");

        List<String> chats = new ArrayList<>();
        for (ChatNotificationLine line : model.getLines()) {
            chats.add(line.getChatId());
        }
        assertEquals(List.of("g3", "g6", "g5", "g4", "g2"), chats);
        assertEquals("1 unread message from Gail", model.getContextText());

        model.reset();
        assertTrue(model.getLines().isEmpty());
        assertNull(model.getTitle());

        // Inserting at the end of a full list replaces its last element.
        LimitedArrayList<String> limited = new LimitedArrayList<>(2);
        limited.add("a");
        limited.add("b");
        // Index 2 equals the size of the full list, so "c" takes the place of "b" instead of
        // growing the list.
        limited.add(2, "c");
        assertEquals(List.of("a", "c"), limited);
    }

    @Test
    public void responsesAreQueuedWhileInitializingFlushedOnceAndNeverQueuedAgain() {
        List<String> notificationCentre = new ArrayList<>();
        // Records each notification-center call as its method name plus first argument, the chat
        // ID, and returns null for all of them.
        INotificationCenterManager recorder = (INotificationCenterManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {INotificationCenterManager.class}, (proxy, method, args) -> {
                    notificationCentre.add(method.getName() + " " + args[0]);
                    return null;
                });
        List<String> page = new ArrayList<>();
        PushResponseCoordinator coordinator = new PushResponseCoordinator(recorder, new RunnableQueue());
        // A listener that removes itself while a response is handed out.
        List<String> once = new ArrayList<>();
        // Removing itself while being notified checks that the other listener still gets every
        // response and that this one gets only the first.
        coordinator.addEventListener(new IPushResponseCoordinatorListener() {
            @Override
            public void onResponseReceived(JSONObject response) {
                once.add(response.optString("ChatId"));
                coordinator.removeEventListener(this);
            }
        });
        coordinator.addEventListener((JSONObject response) -> page.add(response.optString("ChatId")));

        // Before notifyInitializing the coordinator is headless, so this response goes to the
        // notification center; chat type 1 routes it to the group notification.
        coordinator.addPushResponse(message("UnreadCountPushResponse", "headless"));
        coordinator.notifyInitializing();
        // A type with a suffix after a colon still counts as an unread-count response and is
        // queued.
        coordinator.addPushResponse(message("UnreadCountPushResponse:#x", "a"));
        coordinator.addPushResponse(message("SomethingElse", "ignored"));
        // Missing counts and a non-numeric chat type keep this response out of the queue, as the
        // unknown type above is kept out.
        coordinator.addPushResponse(new BundleWrapper(Map.of("__type", "UnreadCountPushResponse", "ChatId", "unparsable", "ChatType", "group")));
        coordinator.addPushResponse(message("UnreadCountPushResponse", "b"));
        assertEquals(List.of("addGroupMessageNotification headless"), notificationCentre);
        assertTrue(page.isEmpty());

        // The queue is flushed in arrival order, and the self-removing listener sees only the
        // first response.
        coordinator.notifyInitialized();
        assertEquals(List.of("a", "b"), page);
        assertEquals(List.of("a"), once);
        // A second notifyInitialized and a later notifyInitializing deliver nothing again, and the
        // coordinator does not go back to queuing.
        coordinator.notifyInitialized();
        coordinator.notifyInitializing();
        assertEquals(List.of("a", "b"), page);

        // Delivered to the listeners at once, and not sent to the notification center.
        coordinator.addPushResponse(message("UnreadCountPushResponse", "c"));
        assertEquals(List.of("a", "b", "c"), page);
        assertEquals(1, notificationCentre.size());
    }

    @Test
    public void onlyTheLatestTapWaitsForRegistration() {
        RemoteInvocationCoordinator coordinator = new RemoteInvocationCoordinator();
        List<String> invoked = new ArrayList<>();
        coordinator.setEventListener(data -> invoked.add(data.getChatId()));

        // Before registration the tap is held, and true tells the caller the application still has
        // to load.
        assertTrue(coordinator.processInvocation("a", 0));
        assertTrue(coordinator.processInvocation("b", 1));
        assertTrue(invoked.isEmpty());

        // Only the later tap, b, is held; the second notifyRegistered call finds nothing pending
        // and returns null.
        InvocationData pending = coordinator.notifyRegistered();
        assertEquals("b", pending.getChatId());
        assertEquals(1, pending.getChatType());
        assertNull(coordinator.notifyRegistered());

        // After registration a tap goes straight to the listener and false is returned.
        assertFalse(coordinator.processInvocation("c", 2));
        assertEquals(List.of("c"), invoked);
    }
}
