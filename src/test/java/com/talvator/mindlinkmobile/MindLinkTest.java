/*
 * Starts the main activity through the harness and checks what it sets up. This covers the custom
 * WebView engine and view, the start URL, the requested orientation and the registration of each
 * listed plugin. The device parameter in the URL and the orientation both change with screen size.
 * The beta activity is started with App Center network requests turned off, then checked for App
 * Center being configured with analytics, crash reporting and distribution enabled.
 */
package com.talvator.mindlinkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;
import com.talvator.AppHarness;
import com.talvator.InputConnectionWebView;
import com.talvator.InputConnectionWebViewEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MindLinkTest {

    @Before
    public void startProcess() throws Exception {
        AppHarness.resetProcessState();
    }

    @Test
    public void startsOnAPhoneInPortraitWithEveryPluginAvailable() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            // The exact engine class is required, not a subclass.
            assertEquals(InputConnectionWebViewEngine.class, app.webView.getEngine().getClass());
            WebView view = (WebView) app.webView.getView();
            assertTrue(view instanceof InputConnectionWebView);
            // On the default screen size the page loads with device=phone; the shadow records the
            // last URL the view loaded.
            assertEquals("https://localhost/index.html?device=phone", shadowOf(view).getLastLoadedUrl());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());

            // Each plugin name must resolve through the plugin manager; a missing one fails with
            // its name as the message.
            for (String feature : new String[] {"PushPlugin", "SocketConnectionPlugin", "KeyValueFileStoragePlugin",
                    "HttpRequestPlugin", "FileDownloadPlugin", "Logger", "LoggingConfigurationPlugin",
                    "LogOnNameProviderPlugin", "ManageableServerUrlProviderPlugin", "LocaleSelectorPlugin",
                    "CameraAccessDetectorPlugin", "UrlLauncherPlugin", "EmailAddressOpenerPlugin",
                    "PhoneDialerLauncherPlugin", "HomeIntentGenerator"}) {
                assertNotNull(feature, app.webView.getPluginManager().getPlugin(feature));
            }
        }
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void startsOnATabletInLandscape() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            assertEquals("https://localhost/index.html?device=tablet",
                    shadowOf((WebView) app.webView.getView()).getLastLoadedUrl());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
        }
    }

    @Test
    public void betaStartsLikeTheAppThenConfiguresAppCenter() throws Exception {
        // No run may reach App Center's servers.
        AppCenter.setNetworkRequestsAllowed(false);
        // Named in full because it shares its simple name with MindLink in this test's package.
        try (AppHarness app = AppHarness.start(com.talvator.mindlinkmobile.beta.MindLink.class)) {
            assertEquals("https://localhost/index.html?device=phone",
                    shadowOf((WebView) app.webView.getView()).getLastLoadedUrl());
            assertTrue(AppCenter.isConfigured());
            // isEnabled returns a future; get() waits for the answer.
            assertTrue(Analytics.isEnabled().get());
            assertTrue(Crashes.isEnabled().get());
            assertTrue(Distribute.isEnabled().get());
        }
    }
}
