/*
 * Checks the plugins that start an outside activity, using Robolectric shadows of the package
 * manager and activity. With no matching app registered, each launching plugin fails with a
 * numeric error code and starts nothing; after installHandler registers a matching activity, the
 * plugin starts an intent whose action and data the test reads back with started. Argument errors
 * are checked once a handler is installed, so their codes can't come from the missing handler. The
 * camera check also adds a camera through the CameraManager shadow.
 */
package com.talvator.urllauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraManager;
import android.provider.MediaStore;

import com.talvator.AppHarness;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The plugins that hand the user on to another app: browser, mail, dialer, home screen, camera. */
@RunWith(RobolectricTestRunner.class)
public class LauncherPluginsTest {

    private AppHarness app;

    @Before
    public void start() throws Exception {
        AppHarness.resetProcessState();
        this.app = AppHarness.start();
    }

    @After
    public void stop() {
        this.app.close();
    }

    /** Installs an app whose activity handles the action (for the scheme, if one is given). */
    private void installHandler(String action, String scheme) {
        // The class name is built from the action's hash so each action gets its own component in
        // the same package.
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.For" + action.hashCode());
        IntentFilter filter = new IntentFilter(action);
        // Android delivers implicit intents passed to startActivity only to filters with
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With no scheme the filter matches intents without data, as the image capture action
        // needs.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // The component is registered first, then the filter is attached to it.
        shadowOf(this.app.activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(this.app.activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private Intent started() {
        // Takes the next intent the activity started, or null if none; each call consumes one.
        return shadowOf(this.app.activity).getNextStartedActivity();
    }

    /**
     * Asserts that the call failed and returns the errorCode field of its JSON.
     */
    private int errorCode(String feature, String action, String args) throws Exception {
        AppHarness.Message result = this.app.call(feature, action, args);
        assertFalse(result.ok);
        return result.json().getInt("errorCode");
    }

    @Test
    public void urlLauncherOpensTheUrlInAnAppThatHandlesIt() throws Exception {
        // Without a handler the plugin reports 15 and starts no activity.
        assertEquals(15, this.errorCode("UrlLauncherPlugin", "openurl", "[\"https://example.org/x\"]"));
        assertNull(this.started());

        this.installHandler(Intent.ACTION_VIEW, "https");
        assertTrue(this.app.call("UrlLauncherPlugin", "openurl", "[\"https://example.org/x\"]").ok);
        Intent view = this.started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/x", view.getDataString());

        // An empty URL gives 5 and a missing argument 10.
        assertEquals(5, this.errorCode("UrlLauncherPlugin", "openurl", "[\"\"]"));
        assertEquals(10, this.errorCode("UrlLauncherPlugin", "openurl", "[]"));
        // Action names are case-sensitive: "openUrl" is not "openurl", so the status is
        // INVALID_ACTION, compared by ordinal because status is numeric.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), this.app.call("UrlLauncherPlugin", "openUrl", "[]").status);
    }

    @Test
    public void emailOpenerStartsAMailtoView() throws Exception {
        // No mailto handler yet, so the call fails with 3.
        assertEquals(3, this.errorCode("EmailAddressOpenerPlugin", "openEmailLink", "[\"a@b.c\"]"));

        this.installHandler(Intent.ACTION_VIEW, "mailto");
        assertTrue(this.app.call("EmailAddressOpenerPlugin", "openEmailLink", "[\"a@b.c\"]").ok);
        // The bare address gets the mailto: prefix.
        assertEquals("mailto:a@b.c", this.started().getDataString());
        // An empty address gives 1.
        assertEquals(1, this.errorCode("EmailAddressOpenerPlugin", "openEmailLink", "[\"\"]"));
    }

    @Test
    public void dialerGetsATelUriForANumberAndOnlyForTelUris() throws Exception {
        // No tel handler yet, so the call fails with 3.
        assertEquals(3, this.errorCode("PhoneDialerLauncherPlugin", "placeCall", "[\"+441234\"]"));

        this.installHandler(Intent.ACTION_VIEW, "tel");
        assertTrue(this.app.call("PhoneDialerLauncherPlugin", "placeCall", "[\"+441234\"]").ok);
        assertEquals("tel:+441234", this.started().getDataString());
        // A value already starting with tel: is used as is, not prefixed again.
        assertTrue(this.app.call("PhoneDialerLauncherPlugin", "placeCall", "[\"tel:999\"]").ok);
        assertEquals("tel:999", this.started().getDataString());

        // An empty number gives 1.
        assertEquals(1, this.errorCode("PhoneDialerLauncherPlugin", "placeCall", "[\"\"]"));
        // A value with another scheme and a missing argument both give 2.
        assertEquals(2, this.errorCode("PhoneDialerLauncherPlugin", "placeCall", "[\"http://x\"]"));
        assertEquals(2, this.errorCode("PhoneDialerLauncherPlugin", "placeCall", "[]"));
    }

    @Test
    public void homeIntentGeneratorShowsTheHomeScreen() {
        // No handler is installed before this call.
        assertTrue(this.app.call("HomeIntentGenerator", "goHome", "[]").ok);
        Intent home = this.started();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // An action name the plugin doesn't know gives INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), this.app.call("HomeIntentGenerator", "goAway", "[]").status);
    }

    @Test
    public void cameraAccessNeedsACameraAndAnImageCaptureApp() throws Exception {
        // With neither a capture app nor a camera the payload is "f".
        assertEquals("f", this.app.call("CameraAccessDetectorPlugin", "detectCameraAccess", "[]").payload);

        this.installHandler(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // A capture app alone leaves the payload at "f".
        assertEquals("f", this.app.call("CameraAccessDetectorPlugin", "detectCameraAccess", "[]").payload);

        CameraManager cameras = (CameraManager) this.app.activity.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is added with default characteristics; with both a capture app and a camera
        // the payload becomes "t".
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals("t", this.app.call("CameraAccessDetectorPlugin", "detectCameraAccess", "[]").payload);
    }
}
