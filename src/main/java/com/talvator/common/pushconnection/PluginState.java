package com.talvator.common.pushconnection;

/**
 * The states of the push plugin as seen by the push response coordinator.
 */
public enum PluginState {
    /**
     * The plugin is not running, so push responses go to the notification center.
     */
    Headless,

    /**
     * The plugin is starting, so push responses are queued.
     */
    Initializing,

    /**
     * The plugin is running, so push responses go to the listeners.
     */
    Initialized,
}
