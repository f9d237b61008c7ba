/*
 * Builds the shared push components and hands them out through static getters. These are a
 * notification center manager wired to the system notification service with an inbox model and its
 * own runnable queue, a push response coordinator that wraps that manager with a second queue, and
 * an FCM token coordinator. initializeDependencies must run before those three getters return
 * anything but null. The remote invocation coordinator is created lazily on its own.
 */
package com.talvator.pushconnection;

import android.app.NotificationManager;
import android.content.Context;

import com.talvator.common.RunnableQueue;
import com.talvator.common.pushconnection.FcmTokenCoordinator;
import com.talvator.common.pushconnection.INotificationCenterManager;
import com.talvator.common.pushconnection.IRemoteInvocationCoordinator;
import com.talvator.common.pushconnection.InboxNotificationModel;
import com.talvator.common.pushconnection.PushResponseCoordinator;
import com.talvator.common.pushconnection.RemoteInvocationCoordinator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static holder for the push plugin's shared components. Everything but the remote invocation
 * coordinator is created once by initializeDependencies.
 */
public final class PluginComponentProvider {
    
    private static final Logger Logger = LoggerFactory.getLogger(PluginComponentProvider.class);

    private static PushResponseCoordinator pushResponseCoordinator;

    private static INotificationCenterManager notificationCenterManager;

    private static IRemoteInvocationCoordinator remoteInvocationCoordinator;

    private static FcmTokenCoordinator fcmTokenCoordinator;

    /**
     * Set by the first call to initializeDependencies and never cleared, so each component it
     * builds is built at most once while this class stays loaded.
     */
    private static boolean initialized = false;

    public static boolean initializeDependencies(Context androidContext) {
        if (initialized) {
            Logger.debug("Abandoning initialization of push plugin dependencies as this instance is already initialized.");
            return false;
        }

        // The flag is set before anything is built. If construction throws partway, later calls
        // still return false and the unbuilt fields stay null.
        initialized = true;
        Logger.debug("Enabling push plugin component dependencies.");

        NotificationManager notificationManager = (NotificationManager)androidContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationCenterManager = new NotificationCenterManager(notificationManager, 
            androidContext, 
            new InboxNotificationModel(new ApplicationContextStringWrapper(androidContext)),
            new RunnableQueue());

        // initialize runs before the manager is handed to PushResponseCoordinator, so its channels
        // are registered before that coordinator holds a reference.
        notificationCenterManager.initialize();

        // Gets its own RunnableQueue, separate from the one inside the notification center
        // manager.
        pushResponseCoordinator = new PushResponseCoordinator(notificationCenterManager, new RunnableQueue());

        fcmTokenCoordinator = new FcmTokenCoordinator();

        Logger.info("Push plugin component dependencies have been initialized.");

        return true;
    }

    /**
     * Null until initializeDependencies has run.
     */
    public final static PushResponseCoordinator getPushResponseCoordinator() {
        return pushResponseCoordinator;
    }

    /**
     * Null until initializeDependencies has run.
     */
    public final static INotificationCenterManager getNotificationCenterManager() {
        return notificationCenterManager;
    }

    /**
     * Created on first request and independent of initializeDependencies, so
     * NotificationIntentActivity gets an instance whether or not the other components exist.
     */
    public final static IRemoteInvocationCoordinator getRemoteInvocationCoordinator() {
        if (remoteInvocationCoordinator == null) {
            Logger.debug("Creating new remote invocation coordinator as no instance currently exist.");
            remoteInvocationCoordinator = new RemoteInvocationCoordinator();
        }

        return remoteInvocationCoordinator;
    }

    /**
     * Null until initializeDependencies has run.
     */
    public final static FcmTokenCoordinator getFcmTokenCoordinator() {
        return fcmTokenCoordinator;
    }
}
