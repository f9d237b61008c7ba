/*
 * Drives the Logger plugin through the harness to check where log messages go. Messages reach
 * logcat as soon as logging is enabled, and they reach a log file only after the storage
 * permission request is answered with a grant. Export shares that file through a content URI. Each
 * test resets process state and the logback context first, so no appender or level from an earlier
 * test carries over. The tests answer the permission request themselves by calling
 * onRequestPermissionsResult on the activity.
 */
package com.talvator.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.talvator.AppHarness;

import ch.qos.logback.classic.LoggerContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class LoggerPluginTest {

    @Before
    public void startProcess() throws Exception {
        AppHarness.resetProcessState();
        ((LoggerContext) LoggerFactory.getILoggerFactory()).reset();
    }

    /**
     * Matches only an exact message among everything ShadowLog captured, so a message logged with
     * extra text around it would not count.
     */
    private static boolean inLogcat(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /** Answers the storage permission request the plugin made, as the system would. */
    private static void answerPermissionRequest(AppHarness app, int result) {
        // Reads the request the plugin made when it was enabled; this fails if the plugin made no
        // permission request.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request code and permissions are echoed back, with the given result repeated for two
        // entries.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
    }

    private static File logFile(AppHarness app) {
        // The path is relative to the app's files directory and must match where the plugin writes
        // and what export looks for.
        return new File(app.activity.getFilesDir(), "MindLink/mindlink-log.txt");
    }

    @Test
    public void grantedStorageLogsToTheFileThatExportShares() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            // The argument is a log level; enabling starts logcat output at once and triggers the
            // permission request answered below.
            assertTrue(app.call("Logger", "enable", "[2]").ok);
            // The log arguments are the message and a level.
            assertTrue(app.call("Logger", "log", "[\"to logcat at once\", 2]").ok);
            assertTrue(inLogcat("to logcat at once"));

            // Only after the grant does a log call reach the file, which is why the file check
            // follows this step.
            answerPermissionRequest(app, PackageManager.PERMISSION_GRANTED);
            assertTrue(app.call("Logger", "log", "[\"hello\", 0]").ok);
            assertTrue(new String(Files.readAllBytes(logFile(app).toPath()), StandardCharsets.UTF_8).contains("hello"));

            IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
            share.addDataType("text/plain");
            share.addCategory(Intent.CATEGORY_DEFAULT);
            ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Share");
            // Registers an activity that handles plain-text ACTION_SEND in the default category,
            // so the share intent the export starts can be resolved.
            shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(mail);
            shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(mail, share);
            AppHarness.Message exported = app.call("Logger", "export", "[]");
            // The payload is used as the assertion message, so a failure shows the plugin's error
            // text.
            assertTrue(exported.payload, exported.ok);
            Intent sent = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", stream.getScheme());
            // The log file is shared through the app's file provider authority rather than as a
            // file path.
            assertEquals("com.talvator.mindlinkmobile.provider", stream.getAuthority());
            assertTrue(stream.getPath(), stream.getPath().endsWith("/mindlink-log.txt"));

            assertTrue(app.call("Logger", "disable", "[]").ok);
            AppHarness.Message disabledExport = app.call("Logger", "export", "[]");
            assertFalse(disabledExport.ok);
            // Once disabled, export fails and the error names the current state.
            assertEquals("Cannot export logs as the current state 'Disabled' is not the enabled state.", disabledExport.text());
        }
    }

    @Test
    public void cancelledPermissionRequestKeepsLogcatLogging() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            assertTrue(app.call("Logger", "enable", "[0]").ok);
            ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
            // Empty permission and result arrays are how a cancelled request arrives; logging to
            // logcat must continue afterwards.
            app.activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
            assertTrue(app.call("Logger", "log", "[\"cancelled\", 0]").ok);
            assertTrue(inLogcat("cancelled"));
        }
    }

    @Test
    public void deniedStorageKeepsLogcatOnly() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            assertTrue(app.call("Logger", "enable", "[0]").ok);
            answerPermissionRequest(app, PackageManager.PERMISSION_DENIED);
            assertTrue(app.call("Logger", "log", "[\"denied\", 0]").ok);
            assertTrue(inLogcat("denied"));
            // The check passes when the file is missing or lacks the message; the && keeps
            // readAllBytes from running on a missing file.
            assertFalse(logFile(app).exists() && new String(Files.readAllBytes(logFile(app).toPath()), StandardCharsets.UTF_8).contains("denied"));

            // An unknown action gets an error that quotes the action name.
            assertEquals("Cannot perform unknown action 'rotate'.", app.call("Logger", "rotate", "[]").text());
        }
    }
}
