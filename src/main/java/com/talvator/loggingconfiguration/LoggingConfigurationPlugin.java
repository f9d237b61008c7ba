package com.talvator.loggingconfiguration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the managed app restrictions that control logging to JavaScript. Changes are pushed to
 * one registered handler.
 */
public final class LoggingConfigurationPlugin extends CordovaPlugin {
  private static final String LoggingDisabledConfigKey = "mlmDisableLogging";
  private static final String VerboseLoggingDisabledConfigKey = "mlmDisableVerboseLogging";
  private static final Logger Logger = LoggerFactory.getLogger(LoggingConfigurationPlugin.class);
  /**
   * This broadcast only reaches receivers registered at runtime, so it has to be registered in
   * code and not in the manifest.
   */
  private static final IntentFilter restrictionsChanged = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

  private BroadcastReceiver restrictionsChangedReceiver;
  private CallbackContext eventHandlingCallbackContext;

  public LoggingConfigurationPlugin() {
  }

  @Override
  public void pluginInitialize() {
    super.pluginInitialize();
    // Reads the handler field on each broadcast, so a handler registered after initialization
    // still receives later changes.
    this.restrictionsChangedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        // If there is no registered event handler, there is no point reading the latest logging configuration
        // as we won't be able to pass a PluginResult to a valid callback.
        final CallbackContext pluginCallbackContext = LoggingConfigurationPlugin.this.eventHandlingCallbackContext;
        if (pluginCallbackContext == null) {
          Logger.debug("Skipping notifying of changes to the logging configuration as there is no registered event handler.");
          return;
        }

        final ReadonlyLoggingConfiguration loggingConfiguration = LoggingConfigurationPlugin.this.readLoggingConfiguration();

        // If there is a registered handler, pass the latest values for this app's logging configuration to the
        // registered callback.
        Logger.info("Invoking registered handler for changes to the logging configuration as broadcast intent '{}' was " +
            "received with new logging configuration '{}'.", intent, loggingConfiguration);
        final PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(loggingConfiguration.toUnmodifiableMap()));
        // Keep the callback valid so that later changes can also be delivered.
        result.setKeepCallback(true);
        pluginCallbackContext.sendPluginResult(result);
      }
    };

    // Must be balanced with onPause. Unregistering a receiver that is not registered throws.
    this.cordova.getActivity()
        .getApplicationContext()
        .registerReceiver(this.restrictionsChangedReceiver, LoggingConfigurationPlugin.restrictionsChanged);
  }

  @Override
  public void onPause(final boolean multitasking) {
    super.onPause(multitasking);

    // While paused, restriction changes are not delivered to the handler. They are picked up on
    // the next read.
    this.cordova.getActivity()
        .getApplicationContext()
        .unregisterReceiver(this.restrictionsChangedReceiver);
  }

  @Override
  public void onResume(final boolean multitasking) {
    super.onResume(multitasking);

    this.cordova.getActivity()
        .getApplicationContext()
        .registerReceiver(this.restrictionsChangedReceiver, LoggingConfigurationPlugin.restrictionsChanged);
  }

  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
    boolean isSupportedAction = true;

    switch(action) {
      case ActionTypes.register:
          this.register(callbackContext);
          break;
      case ActionTypes.getLoggingConfiguration:
          this.getLoggingConfiguration(callbackContext);
          break;
      default:
        // This is an unknown action so it is not marked as successfully executed.
        isSupportedAction = false;
    }

    // False for unknown actions, so Cordova reports them as invalid.
    return isSupportedAction;
  }

  /**
   * Falls back to the defaults if the restrictions cannot be read. The result is built from the
   * disable flags, with missing keys treated as not disabled.
   */
  private ReadonlyLoggingConfiguration readLoggingConfiguration() {
    boolean isLoggingEnabled = true;
    boolean isVerboseLoggingEnabled = true;

    try {
      // Read the managed logging configuration.
      final Activity activity = this.cordova.getActivity();
      final RestrictionsManager restrictionsManager = (RestrictionsManager)activity.getSystemService(Context.RESTRICTIONS_SERVICE);
      final Bundle restrictions = restrictionsManager.getApplicationRestrictions();
      // Bundle.getBoolean returns false for a missing key, so an absent restriction leaves logging
      // enabled.
      final boolean isLoggingDisabled = restrictions.getBoolean(LoggingDisabledConfigKey);
      final boolean isVerboseLoggingManuallyDisabled = restrictions.getBoolean(VerboseLoggingDisabledConfigKey);
      isLoggingEnabled = !isLoggingDisabled;
      isVerboseLoggingEnabled = !isVerboseLoggingManuallyDisabled;
    } catch (Exception exception) {
      // Fall back to the default logging configuration. 
      final ReadonlyLoggingConfiguration defaultConfiguration =
              new ReadonlyLoggingConfiguration(isLoggingEnabled, isVerboseLoggingEnabled);

      Logger.error("Returning the default logging configuration '" + defaultConfiguration + "' as the retrieval of the " +
          "logging configuration failed. See the exception for details.", exception);
      return defaultConfiguration;
    }

    // In the plugin's interface, we always assume that logging is enabled unless explicitly disabled. 
    return new ReadonlyLoggingConfiguration(isLoggingEnabled, isVerboseLoggingEnabled);
  }

  // Lets the caller register a handler which will be called when the logging configuration is changed.
  private void register(final CallbackContext callbackContext) {
    // Replaces any earlier handler, so only the most recent caller is notified. No result is sent
    // here, which leaves the callback pending for later pushes.
    this.eventHandlingCallbackContext = callbackContext;
  }

  // Returns the current logging configuration to the caller.
  private void getLoggingConfiguration(final CallbackContext callbackContext) {
    final ReadonlyLoggingConfiguration loggingConfiguration = this.readLoggingConfiguration();
    final PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(loggingConfiguration.toUnmodifiableMap()));

    Logger.info("Read logging configuration: '{}'.", loggingConfiguration);
    callbackContext.sendPluginResult(result);
  }
  
  private static class ActionTypes {
    /**
     * The switch in execute is case-sensitive, so JavaScript must send this exact lowercase name.
     */
    private static final String getLoggingConfiguration = "getloggingconfiguration";
    private static final String register = "register";
  }
}
