/*
 * Beta build of the main activity that also starts App Center analytics, crash reporting and
 * distribution.
 */
package com.talvator.mindlinkmobile.beta;

import android.os.Bundle;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

public class MindLink extends com.talvator.mindlinkmobile.MindLink {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started only after the base onCreate has loaded the web app.
        AppCenter.start(getApplication(), "YOUR_APP_CENTER_APP_SECRET",
                Analytics.class, Crashes.class, Distribute.class);
    }
}
