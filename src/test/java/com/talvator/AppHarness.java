package com.talvator;

import static org.junit.Assert.fail;

import com.talvator.mindlinkmobile.MindLink;
import com.talvator.pushconnection.PluginComponentProvider;
import com.talvator.pushconnection.PushPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app's activity as Robolectric hosts it, calls plugins the way a page's cordova.exec
 * reaches them, and reads what the page would receive back from the native-to-JS message queue.
 */
public final class AppHarness implements AutoCloseable {

    /** One message sent to the page: a plugin result or a JavaScript statement. */
    public static final class Message {
        public final boolean ok;
        /** The ordinal of the PluginResult.Status; -1 for a JavaScript statement. */
        public final int status;
        public final boolean keepCallback;
        public final String callbackId;
        /** The encoded payload: 's' + text, 'n' + number, 't'/'f', 'A' + base64, or JSON. */
        public final String payload;

        Message(boolean ok, int status, boolean keepCallback, String callbackId, String payload) {
            this.ok = ok;
            this.status = status;
            this.keepCallback = keepCallback;
            this.callbackId = callbackId;
            this.payload = payload;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(this.payload);
        }

        public String text() {
            return this.payload.substring(1);
        }
    }

    public final ActivityController<? extends MindLink> controller;
    public final MindLink activity;
    public final CordovaWebView webView;
    public final NativeToJsMessageQueue queue;
    private final List<Message> received = new ArrayList<>();
    private int nextCallbackId;

    private AppHarness(ActivityController<? extends MindLink> controller) throws Exception {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = (CordovaWebView) field(CordovaActivity.class, "appView").get(this.activity);
        this.queue = (NativeToJsMessageQueue) field(SystemWebViewEngine.class, "nativeToJsMessageQueue").get(this.webView.getEngine());
        // NoOp bridge mode: messages stay queued until read here, as if the page had not polled.
        this.queue.setBridgeMode(0);
    }

    public static AppHarness start() throws Exception {
        return start(MindLink.class);
    }

    public static AppHarness start(Class<? extends MindLink> activityClass) throws Exception {
        return new AppHarness(Robolectric.buildActivity(activityClass).setup());
    }

    /** Forgets what an earlier test left in static fields, as a new process would; run before each test. */
    public static void resetProcessState() throws Exception {
        for (String name : new String[] {"pushResponseCoordinator", "notificationCenterManager", "remoteInvocationCoordinator", "fcmTokenCoordinator"}) {
            field(PluginComponentProvider.class, name).set(null, null);
        }
        field(PluginComponentProvider.class, "initialized").set(null, false);
        field(PushPlugin.class, "gWebView").set(null, null);
    }

    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls the plugin as cordova.exec does and returns the callback ID used. */
    public String exec(String feature, String action, String argsJson) {
        String callbackId = feature + (++this.nextCallbackId);
        this.webView.getPluginManager().exec(feature, action, callbackId, argsJson);
        return callbackId;
    }

    /** Calls the plugin and waits for its first result. */
    public Message call(String feature, String action, String argsJson) {
        return this.result(this.exec(feature, action, argsJson));
    }

    /** Waits for the next result sent to the callback. */
    public Message result(String callbackId) {
        return this.await(callbackId, null);
    }

    /** Waits for the next window.plugins.pushNotification.{event}(...) statement and returns its argument. */
    public JSONObject event(String event) throws JSONException {
        String prefix = "javascript:window.plugins.pushNotification." + event + "(";
        String statement = this.await(null, prefix).payload;
        return new JSONObject(statement.substring(prefix.length(), statement.length() - 1));
    }

    /** Whether a message for the callback, or a statement with the prefix, arrives within the time. */
    public boolean arrives(String callbackId, String prefix, long millis) {
        try {
            this.await(callbackId, prefix, millis);
            return true;
        } catch (AssertionError timeout) {
            return false;
        }
    }

    private Message await(String callbackId, String prefix) {
        return this.await(callbackId, prefix, 15000);
    }

    private Message await(String callbackId, String prefix, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            this.drain();
            for (Iterator<Message> i = this.received.iterator(); i.hasNext(); ) {
                Message message = i.next();
                boolean matches = callbackId != null
                        ? callbackId.equals(message.callbackId)
                        : message.callbackId == null && message.payload.startsWith(prefix);
                if (matches) {
                    i.remove();
                    return message;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("Nothing arrived for " + (callbackId != null ? callbackId : prefix) + "; received: " + this.received.size());
            }
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
    }

    /** Decodes the queue's packed messages: "<length> <message>" each, a trailing '*' if more wait. */
    private void drain() {
        String packed;
        while ((packed = this.queue.popAndEncode(false)) != null) {
            int at = 0;
            while (at < packed.length() && packed.charAt(at) != '*') {
                int space = packed.indexOf(' ', at);
                int length = Integer.parseInt(packed.substring(at, space));
                String message = packed.substring(space + 1, space + 1 + length);
                at = space + 1 + length;
                if (message.charAt(0) == 'J') {
                    this.received.add(new Message(true, -1, false, null, message.substring(1)));
                } else {
                    // [S|F]<keepCallback><status> <callbackId> <payload>
                    int first = message.indexOf(' ');
                    int second = message.indexOf(' ', first + 1);
                    this.received.add(new Message(message.charAt(0) == 'S', Integer.parseInt(message.substring(2, first)), message.charAt(1) == '1',
                            message.substring(first + 1, second), message.substring(second + 1)));
                }
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        this.controller.pause().stop().destroy();
    }
}
