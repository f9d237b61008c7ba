/*
 * Activity started by the notification's pending intent. It reads the chat ID and type extras and
 * passes them to the remote invocation coordinator. It relaunches the app's launch activity when
 * the coordinator returns true, and finishes at once without showing anything.
 */
package com.talvator.pushconnection;

import android.app.Activity;
import android.os.Bundle;

import com.talvator.common.pushconnection.IRemoteInvocationCoordinator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationIntentActivity extends Activity {
    
    private static final Logger Logger = LoggerFactory.getLogger(NotificationIntentActivity.class);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        processPushBundle();

        // Finishing inside onCreate, whatever processPushBundle did, means this activity never
        // shows a window of its own.
        finish();
    }

    private void processPushBundle() {
        Bundle pushBundle = getIntent().getExtras();

        if (pushBundle == null) {
            Logger.warn("Ignoring invocation of notification intent activity as no extras were provided.");
            return;
        }

        IRemoteInvocationCoordinator remoteInvocationCoordinator = PluginComponentProvider.getRemoteInvocationCoordinator();

        String chatId = pushBundle.getString("chatId");
        // Missing keys give null and 0 respectively, and both values go to the coordinator
        // unchecked.
        int chatType = pushBundle.getInt("chatType");

        Logger.debug("Beginning handling invocation of notification intent activity with chat ID '{}' and chat type '{}' by processing notification bundle.",
            chatId,
            chatType
        );

        // Only a true result leads to the reload below; false ends handling with nothing started.
        if (!remoteInvocationCoordinator.processInvocation(chatId, chatType)) {
            Logger.debug("Completing handling invocation of notification intent activity with ID '{}' and chat type '{}' by taking no action as the main activity is already active.",
                chatId,
                chatType
            );

            return;
        }

        Logger.debug("Completing handling invocation of notification intent activity with ID '{}' and chat type '{}' by forcing reload of main activity.",
            chatId,
            chatType
        );

        forceMainActivityReload();

        Logger.info("Main activity has been reloaded due to invocation of notification intent activity with ID '{}' and chat type '{}'.",
            chatId,
            chatType
        );
    }

    private void forceMainActivityReload() {
        // Starts the launch activity declared for this package, the same entry point the home
        // screen uses.
        startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()));
    }
}
