/*
 * Cordova plugin that lets JavaScript write messages through SLF4J and logback, switch native
 * logging on and off, and share the log file. Every action runs on the Cordova thread pool and
 * answers through its CallbackContext. Enable and disable go through a two-state machine: enabling
 * always sets up Logcat output. Once external storage write permission is held or later granted,
 * it also loads a logback configuration from the app's assets, then applies the requested level to
 * every logger. Disabling resets the logback context, and exporting works only in the Enabled
 * state.
 */
package com.talvator.logger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.BasicLogcatConfigurator;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.talvator.common.RunnableQueue;
import com.talvator.common.statemachine.StateMachine;
import com.talvator.common.statemachine.StateMachineFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.LoggerFactory;

public class Logger extends CordovaPlugin {
  /**
   * Tags the storage permission request, so onRequestPermissionResult can tell this plugin's
   * result apart from other requests.
   */
  private static final int PermissionRequestCode = 123;
  private static final String LogTag = "MindLink Logger";
  /**
   * Every message sent from JavaScript goes through this one logger named JavaScript, while the
   * plugin's own diagnostics use android.util.Log.
   */
  private static final org.slf4j.Logger javaScriptLogger = LoggerFactory.getLogger("JavaScript");
  /**
   * Shared by all instances; the static block below allows only Disabled to Enabled and Enabled to
   * Disabled, starting from Disabled.
   */
  private static final StateMachineFactory<LoggerState> stateMachineFactory = new StateMachineFactory<>(LoggerState.Disabled);
  private final StateMachine<LoggerState> stateMachine = Logger.stateMachineFactory.createStateMachine(new RunnableQueue());
  /** The level that enable asked for, set again once a late permission grant configures the file. */
  private LogLevel logLevel;

  static {
    Logger.stateMachineFactory
        .when(LoggerState.Enabled)
        .canTransition(LoggerState.Disabled);

    Logger.stateMachineFactory
        .when(LoggerState.Disabled)
        .canTransition(LoggerState.Enabled);
  }

  @Override
  public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
    // All actions, unknown ones included, run off the calling thread, so execute returns true at
    // once and every result, errors too, reaches JavaScript only through callbackContext.
    this.cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        if (action.equals(ActionTypes.Log)) {
          try {
            // The log action expects [message, level], for example ["hi", 2] for INFO; a missing
            // or mistyped entry throws JSONException and is reported as an error.
            final String message = data.getString(0);
            final LogLevel logLevel = LogLevel.fromInt(data.getInt(1));
            Logger.this.log(callbackContext, message, logLevel);
          } catch (final JSONException exception) {
            final String message = "Could not log message due to invalid JSON. See the exception for details.";
            Logger.javaScriptLogger.error(message, exception);
            callbackContext.error(message);
          }
        }
        else if (action.equals(ActionTypes.Enable)) {
          try {
            // enable expects [level]; for example [0] enables logging at ERROR, so only error
            // messages pass.
            final LogLevel logLevel = LogLevel.fromInt(data.getInt(0));
            Logger.this.enable(callbackContext, logLevel);
          } catch (JSONException exception) {
            final String message = "Could not enable logging due to invalid JSON. See the exception for details.";
            Logger.javaScriptLogger.error(message, exception);
            callbackContext.error(message);
          }
        }
        else if (action.equals(ActionTypes.Disable)) {
          Logger.this.disable(callbackContext);
        }
        else if (action.equals(ActionTypes.Export)) {
          Logger.this.export(callbackContext);
        }
        else {
          // An unrecognised action is answered through the error callback rather than by returning
          // false.
          final String errorMessage = String.format("Cannot perform unknown action '%s'.", action);
          Logger.javaScriptLogger.error(errorMessage);
          callbackContext.error(errorMessage);
        }
      }
    });

    return true;
  }

  @Override
  public void onRequestPermissionResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Results of requests with other codes are passed on to Cordova's default handling.
    if (requestCode != Logger.PermissionRequestCode) {
      try {
          super.onRequestPermissionResult(requestCode, permissions, grantResults);
      } catch (final JSONException exception) {
          // Log the exception and move on.
          Log.e(Logger.LogTag, "Error while handling permission result. See the exception for details.", exception);
      }
      return;
    }

    // A result that arrives while disabled is dropped, so a late grant cannot reconfigure a
    // context that disable has reset.
    if (this.stateMachine.getState() != LoggerState.Enabled) {
      Log.d(Logger.LogTag, String.format("Ignoring permission request result as the plugin state '%s' is not the enabled state.", this.stateMachine.getState()));
      return;
    }

    // An interrupted request comes back with empty arrays and counts as cancelled.
    if (grantResults.length == 0) {
      Log.w(Logger.LogTag, "Ignoring permission request result as the request was cancelled. LogCat logging will remain as the default.");
      return;
    }

    // Only the first result is checked; it belongs to WRITE_EXTERNAL_STORAGE, the first entry in
    // the array doEnable requests.
    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      this.enablePersistentLogging();
      // Loading the file configuration can set levels of its own, so the level saved by doEnable
      // is applied again after it.
      this.setLogLevel(this.logLevel);

      Log.i(Logger.LogTag, "Enabled persistent logging as the app has been granted external storage write permissions.");
    } 
    else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
      Log.w(Logger.LogTag, "Abandoning enabling persistent logging as the app has NOT been granted external storage write permissions. LogCat logging will remain as the default.");
    } 
    else {
      Log.w(Logger.LogTag, String.format("Ignoring permission request result with unrecognized result '%d'.", grantResults[0]));
    }
  }

  private void enable(final CallbackContext callbackContext, final LogLevel logLevel) {
    // A repeated enable succeeds without running doEnable again, so there is no second prompt or
    // reconfiguration, and the new level argument is not applied.
    if (this.stateMachine.getState() == LoggerState.Enabled) {
      callbackContext.success();
      return;
    }

    // doEnable runs as part of the transition; the boolean tells whether the current state allowed
    // the move to Enabled.
    final boolean previousStateWasValid = this.stateMachine.transition(LoggerState.Enabled, new Runnable() {
      @Override
      public void run() {
        Logger.this.doEnable(logLevel);
      }
    }, null);

    if (previousStateWasValid) {
      callbackContext.success();
    } else {
      final String errorMessage = String.format("Cannot transition from the current state '%s' to the enabled state.", this.stateMachine.getState());
      Log.e(Logger.LogTag, errorMessage);

      callbackContext.error(errorMessage);
    }
  }

  /**
   * With write permission already held, the file configuration is loaded and Logcat output is
   * added. Without it, only Logcat is set up and the system dialog is shown, and
   * onRequestPermissionResult finishes the job on a grant.
   */
  private void doEnable(final LogLevel logLevel) {
    this.logLevel = logLevel;
    if (this.hasExternalStorageWritePermission()) {
      Log.d(Logger.LogTag, "Enabling persistent logging immediately as android determined that the app has been granted external storage write permissions.");
      this.enablePersistentLogging();
      this.enableLogcatLogging();
      // The level is set last, so it covers the loggers that both configurations created.
      this.setLogLevel(logLevel);
      return;
    }

    // Always enable LogCat logging to ensure that any log messages up to the point that the user potentially
    // grants permission are output.
    this.enableLogcatLogging();
    this.setLogLevel(logLevel);

    // Ensure we're logging to LogCat, and not writing to persistent storage, until the user chooses to allow
    // the OS to grant this application the WRITE_EXTERNAL_STORAGE permission.
    Log.d(Logger.LogTag, "Invoking system dialog to prompt for external storage read and write permissions.");
    this.cordova.requestPermissions(this,
            Logger.PermissionRequestCode,
            new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.READ_EXTERNAL_STORAGE });

    // Try to enable logging to a persistent location at some point in the future when the OS calls our callback to tell us of the result. 
    // Note that if we have not yet received permission to actually log to persistent storage then all log messages are output to LogCat.
  }

  private void disable(final CallbackContext callbackContext) {
    // Disabling while already disabled succeeds without resetting the context again.
    if (this.stateMachine.getState() == LoggerState.Disabled) {
      callbackContext.success();
      return;
    }

    final boolean previousStateWasValid = this.stateMachine.transition(LoggerState.Disabled, new Runnable() {
      @Override
      public void run() {
        Logger.this.doDisable();
      }
    }, null);

    if (previousStateWasValid) {
      callbackContext.success();
    } else {
      final String errorMessage = String.format("Cannot transition from the current state '%s' to the disabled state.", this.stateMachine.getState());
      Log.e(Logger.LogTag, errorMessage);
      callbackContext.error(errorMessage);
    }
  }

  private void doDisable() {
    Log.d(Logger.LogTag, "Disabling native logging by resetting the logger context.");
    // Resetting removes the context's appenders and configuration, so messages from
    // javaScriptLogger produce no output until enable configures the context again.
    final LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
    context.reset();
  }

  /**
   * Loads log-config.xml into the shared logback context with Joran. Failures are only written to
   * Logcat through android.util.Log, and enabling continues with whatever output was already
   * configured.
   */
  private void enablePersistentLogging() {
    // The configuration is read from the app's bundled assets, not from storage, and the stream
    // is closed whether or not the configuration succeeds.
    try (final InputStream configurationInputStream = this.cordova.getActivity().getAssets().open("log-config.xml")) {
      final LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
  
      final JoranConfigurator configurator = new JoranConfigurator();
      configurator.setContext(context);

      configurator.doConfigure(configurationInputStream);
    } catch (JoranException exception) {
        Log.e(Logger.LogTag, "Failed to configure persistent logging. See the exception for details.", exception);
    } catch (IOException exception) {
        Log.e(Logger.LogTag, "Failed to configure persistent logging due to an error reading the logging configuration file. See the exception for details.", exception);
    }
  }

  private void enableLogcatLogging() {
    final LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
    // Adds logback's basic Logcat appender to the shared context.
    BasicLogcatConfigurator.configure(context);
  }

  private boolean hasExternalStorageWritePermission() {
    final Activity activity = this.cordova.getActivity();
    // Only write permission is checked, although read permission is requested alongside it.
    final int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    return permission == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Maps the level to the matching SLF4J call, and VERBOSE goes to debug, which passes only when
   * setLogLevel chose Level.ALL. For example, after enable with 1 (WARN), a log call with level 2
   * (INFO) is filtered out but still answers success.
   */
  private void log(final CallbackContext callbackContext, final String message, final LogLevel logLevel) {
    switch (logLevel) {
      case ERROR:
          javaScriptLogger.error(message);
          break;
      case WARN:
          javaScriptLogger.warn(message);
          break;
      case INFO:
          javaScriptLogger.info(message);
          break;
      case VERBOSE:
      default:
          javaScriptLogger.debug(message);
    }

    callbackContext.success();
  }

  private void setLogLevel(final LogLevel logLevel) {
      // Every logger now in the context, the root included, gets the same level, so any per-logger
      // level from the configuration file is overwritten.
      final Level logbackLevel = LogLevel.toLogbackLevel(logLevel);
      final LoggerContext loggerContext = ((LoggerContext)LoggerFactory.getILoggerFactory());
      final List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();

      Log.d(Logger.LogTag, String.format("Setting the log level to '%s' on '%d' inner loggers.", logbackLevel, loggers.size()));

      for (ch.qos.logback.classic.Logger logger : loggers) {
          logger.setLevel(logbackLevel);
      }
  }

  private void export(final CallbackContext callbackContext) {
    // Exporting requires Enabled; while disabled the call fails at once without touching the file.
    if (this.stateMachine.getState() != LoggerState.Enabled) {
      final String errorMessage =
              String.format("Cannot export logs as the current state '%s' is not the enabled state.", this.stateMachine.getState());
      Log.e(Logger.LogTag, errorMessage);
      callbackContext.error(errorMessage);
      return;
    }

    // The export itself is queued as a further task on the Cordova thread pool.
    this.cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        Logger.this.doExportLogs(callbackContext);
      }
    });
  }

  private void doExportLogs(final CallbackContext callbackContext) {
    javaScriptLogger.debug("Handling request to export log files.");
    try {
      final Context context = this.cordova.getActivity().getApplicationContext();
      final String fileName;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The file is looked up at MindLink/mindlink-log.txt under the app's internal files
        // directory, and it is not checked for existence here.
        fileName = String.format("%s/MindLink/mindlink-log.txt", context.getFilesDir().getPath());
      }
      else {
        fileName = String.format("%s/MindLink/mindlink-log.txt", context.getFilesDir().getPath());
      }

      // FileProvider turns the path into a content URI. The authority must match a provider the
      // app declares, and a path outside that provider's configured paths throws, which the catch
      // below reports.
      final Uri fileUri = FileProvider.getUriForFile(context, "com.talvator.mindlinkmobile.provider", new File(fileName));
      final Activity activity = this.cordova.getActivity();
      final Intent shareIntent = new Intent(Intent.ACTION_SEND);

      // Provide read access to the file to the receiving application
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, "MindLink Mobile for Android log file");
      shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

      // Ensure that the user has a resolvable activity, prior to attempting to send intent.
      if (shareIntent.resolveActivity(activity.getPackageManager()) == null) {
        Logger.javaScriptLogger.error("Skipping request to export files as the device cannot resolve an activity " +
                "component which can handle the intent.");
        callbackContext.error("Cannot export the log file as no suitable activity which can handle the intent was found.");
        return;
      }

      // Success means the receiving activity was started, not that the file was actually sent.
      activity.startActivity(shareIntent);
      callbackContext.success();
    } catch (final Throwable throwable) {
        Logger.javaScriptLogger.error("Failed to export log file due to an unknown error. See the " +
            "exception for details.", throwable);
      callbackContext.error("Cannot export the log file due to an unknown error.");
    }
  }

  /**
   * Action names JavaScript passes to execute; they are matched case-sensitively with equals.
   */
  private class ActionTypes {
    static final String Log = "log";
    static final String Enable = "enable";
    static final String Disable = "disable";
    static final String Export = "export";
  }
}
