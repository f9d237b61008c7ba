/*
 * Checks the plugins that read managed app restrictions, and the locale plugin, with restrictions
 * set through the shadow RestrictionsManager as a device administrator would set them. With no
 * restrictions, both logging flags read true. Each disable key turns a flag off. A registered
 * callback receives a new configuration after each restrictions-changed broadcast and keeps its
 * callback open for the next one. The logon name and server URL are returned as the restrictions
 * give them, and the locale follows the device's language qualifier.
 */
package com.talvator.loggingconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.talvator.AppHarness;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The plugins that read managed app settings, and the locale plugin. */
@RunWith(RobolectricTestRunner.class)
public class ManagedSettingsPluginsTest {

    @Before
    public void startProcess() throws Exception {
        AppHarness.resetProcessState();
    }

    /** Sets the app restrictions as a device administrator would. */
    private static void restrict(AppHarness app, Bundle restrictions) {
        // This only changes what the restrictions manager returns; no change broadcast is sent, so
        // tests that rely on one send it themselves.
        shadowOf((RestrictionsManager) app.activity.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
    }

    private static void assertConfiguration(JSONObject configuration, boolean logging, boolean verbose) throws Exception {
        assertEquals(logging, configuration.getBoolean("isLoggingEnabled"));
        assertEquals(verbose, configuration.getBoolean("isVerboseLoggingEnabled"));
    }

    @Test
    public void loggingConfigurationFollowsTheRestrictionsAndTheirChanges() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            // With no restrictions set, logging and verbose logging are both reported as enabled.
            assertConfiguration(app.call("LoggingConfigurationPlugin", "getloggingconfiguration", "[]").json(), true, true);

            Bundle restrictions = new Bundle();
            restrictions.putBoolean("mlmDisableVerboseLogging", true);
            restrict(app, restrictions);
            // The verbose key alone turns off only verbose logging.
            assertConfiguration(app.call("LoggingConfigurationPlugin", "getloggingconfiguration", "[]").json(), true, false);

            // exec returns a callback ID without waiting, and result(registered) later reads each
            // message sent to that callback.
            String registered = app.exec("LoggingConfigurationPlugin", "register", "[]");
            // The logging key is added on top of the verbose key; the registered callback hears of
            // it only after the broadcast below.
            restrictions.putBoolean("mlmDisableLogging", true);
            restrict(app, restrictions);
            app.activity.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            AppHarness.Message changed = app.result(registered);
            // keepCallback must be true, or the later broadcast could not reach the same callback.
            assertTrue(changed.keepCallback);
            assertConfiguration(changed.json(), false, false);

            // An empty bundle brings both flags back to true through the same callback.
            restrict(app, new Bundle());
            app.activity.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            assertConfiguration(app.result(registered).json(), true, true);

            // Only registration is supported, so unregister is an invalid action.
            assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), app.call("LoggingConfigurationPlugin", "unregister", "[]").status);
        }
    }

    @Test
    public void logOnNameAndServerUrlComeFromTheRestrictions() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            Bundle restrictions = new Bundle();
            // The Java literal holds a single backslash, and the plugin must return it unchanged.
            restrictions.putString("mlmLogOnName", "CORP\\alice");
            restrictions.putString("mlmServerUrl", "https://chat.example.org/");
            restrict(app, restrictions);

            assertEquals("CORP\\alice", app.call("LogOnNameProviderPlugin", "getLogOnName", "[]").text());
            assertEquals("https://chat.example.org/", app.call("ManageableServerUrlProviderPlugin", "getServerUrl", "[]").text());
        }
    }

    @Test
    public void localeIsEnglishByDefault() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            assertEquals("en", app.call("LocaleSelectorPlugin", "getLocale", "[]").text());
            // The locale can be read but not set.
            assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), app.call("LocaleSelectorPlugin", "setLocale", "[]").status);
        }
    }

    @Test
    @Config(qualifiers = "fr")
    public void localeFollowsTheDevicesLanguage() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            assertEquals("fr", app.call("LocaleSelectorPlugin", "getLocale", "[]").text());
        }
    }
}
