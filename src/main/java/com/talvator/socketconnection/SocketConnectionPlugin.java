/*
 * Connects JavaScript calls arriving through Cordova to a WireManagerCollection and returns the
 * collection's events to JavaScript. execute queues every action on Cordova's thread pool and
 * returns true at once. Each handler reads positional arguments, calls the collection and answers
 * that call's callback with OK or with an ERROR holding errorCode and errorMessage. Events from
 * the collection come back through the listener methods, are turned into JSON by JSONEventBuilder
 * and go out through the single callback stored by getNextEvent. pluginInitialize builds the
 * collection, so it must have run before any action, and onReset clears the managers and the
 * stored callback.
 */
package com.talvator.socketconnection;

import android.content.Context;
import android.os.PowerManager;

import com.talvator.common.WakeLockManager;
import com.talvator.common.socketconnection.IStreamConnectionFactory;
import com.talvator.common.socketconnection.wireprotocol.IWireManagerCollectionListener;
import com.talvator.common.socketconnection.wireprotocol.IWireManagerFactory;
import com.talvator.common.socketconnection.wireprotocol.WireManagerCollection;
import com.talvator.common.socketconnection.wireprotocol.WireManagerError;
import com.talvator.common.socketconnection.wireprotocol.WireManagerFactory;
import com.talvator.common.socketconnection.wireprotocol.WireProtocolException;
import com.talvator.common.socketconnection.wireprotocol.WireState;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Cordova plugin providing socket connection functionality. */
public class SocketConnectionPlugin
    extends CordovaPlugin
    implements IWireManagerCollectionListener {
    
  /** Logger. */
  private static final Logger Logger = LoggerFactory.getLogger(SocketConnectionPlugin.class);
  
  /** Wire manager factory. */
  private IWireManagerFactory wireManagerFactory;
  
  /** Wire manager collection. Used to aggregate wire managers. */
  private WireManagerCollection wireManagerCollection;
  
  /** Callback for retrieving registered events. */
  private volatile CallbackContext registeredEventCallbackContext;
  
  /**
   * Returning true tells Cordova the action is accepted. The real answer is sent later from a pool
   * thread through callbackContext, so several actions can be running at once on different
   * threads.
   */
  @Override
  public boolean execute(
      final String action,
      final JSONArray args,
      final CallbackContext callbackContext) throws JSONException {
    Logger.debug("Handling socket connection plugin request with action '{}' by queuing operation on Cordova threadpool.", action);
    
    // Because the work is queued, execute returns before the action runs, and the action's outcome
    // reaches JavaScript only through callbackContext.
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {        
        Logger.debug("Processing queued socket connection plugin request with action '{}'.", action);
        
        // A switch on a String compares with String.equals, so action names are matched exactly
        // and case-sensitively against the ActionTypes constants.
        switch(action) {
          case ActionTypes.GetNextEvent:
            // No result is sent here; the callback is only stored. Because events are sent with
            // keepCallback, one call is enough to receive every later event.
            getNextEvent(callbackContext);
            break;
          case ActionTypes.Create:
            create(callbackContext);
            break;
          case ActionTypes.Start:
            start(args, callbackContext);
            break;
          case ActionTypes.Dispose:
            dispose(args, callbackContext);
            break;
          case ActionTypes.QueueData:
            queueData(args, callbackContext);
            break;
          case ActionTypes.QueueKeepAlive:
            queueKeepAlive(args, callbackContext);
            break;
          case ActionTypes.QueueAcknowledgement:
            queueAcknowledgement(args, callbackContext);
            break;
          default:
            Logger.error("Failed to execute unrecognized action '{}'  on the socket connection plugin.", action);
            break; // TODO throw?
        }
      }
    });
    
    return true;
  }
  
  /* IWireManagerCollectionListener */
  
  @Override
  public void onWireManagerDataSent(String wireManagerId) {
    Logger.debug("Handling notification of sending of data on wire manager '{}' by raising plugin event.", wireManagerId);
    
    // A dataSent event holds only eventType and socketId, with nothing identifying which data was
    // sent.
    JSONObject result = JSONEventBuilder.createDataSentEvent(wireManagerId);
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
    sendEventPluginResult(pluginResult);
  }

  @Override
  public void onWireManagerDataReceived(String wireManagerId, int packetId, String data) {
    // data.length() is evaluated for the log, so a null data argument throws NullPointerException
    // here, before any event is built.
    Logger.debug("Handling notification of receiving of data of length '{}'  with packet ID '{}' on wire manager '{}' by raising plugin event.",
        data.length(),
        packetId,
        wireManagerId);
    
    // The packetId goes out under the key dataId, and the payload under the key data.
    JSONObject result = JSONEventBuilder.createDataReceivedEvent(wireManagerId, packetId, data);
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
    sendEventPluginResult(pluginResult);
  }

  @Override
  public void onWireManagerKeepAliveReceived(String wireManagerId) {
    Logger.debug("Handling notification of keep-alive receival on wire manager '{}' by raising plugin event.", wireManagerId);
    
    JSONObject result = JSONEventBuilder.createKeepAliveReceivedEvent(wireManagerId);
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
    sendEventPluginResult(pluginResult);
  }

  @Override
  public void onWireManagerStateChanged(
      String wireManagerId,
      WireState oldState,
      WireState newState,
      WireManagerError error) {
    // The error is optional. When it is null, only the states are logged, and JSONEventBuilder
    // leaves errorCode and errorMessage out of the event.
    if (error != null) {
      String errorMessage = error.getErrorMessage();
      int errorCode = error.getErrorCode();
      Logger.debug("Handling notification of wire manager '{}' state change from '{}' to '{}' with associated error message '{}' and code '{}' by raising plugin event.",
          wireManagerId,
          oldState,
          newState,
          errorMessage,
          errorCode);
    } else {
      Logger.debug("Handling notification of wire manager '{}' state change from '{}' to '{}' by raising plugin event.",
          wireManagerId,
          oldState,
          newState);
    }
    
    // Both states are sent as SocketConnectionPluginState integers; for example, a change from
    // Connecting to Connected arrives as oldState 1 and newState 2.
    JSONObject result = JSONEventBuilder.createStateChangedEvent(wireManagerId, oldState, newState, error);
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
    sendEventPluginResult(pluginResult);
  }
  
  @Override
  public void onReset() {
    // Cordova calls onReset when the web view navigates or reloads. Once the callback is cleared,
    // events raised before the next getNextEvent are logged and dropped.
    Logger.debug("Handling notification of plugin reset by clearing the wire manager collection and resetting the callback context.");
    
    wireManagerCollection.clear();
    registeredEventCallbackContext = null;
  }
  
  /** Initializes the plugin. */
  @Override
  protected void pluginInitialize() {
    Logger.debug("Handling notification of plugin initialization by initializing the wire manager collection and wakelock manager.");
    
    Context applicationContext = cordova.getActivity().getApplicationContext();
    
    // A partial wake lock keeps the CPU running while the screen may be off. The manager that
    // holds it is handed to the WireManagerFactory.
    final int wakeLockLevel = PowerManager.PARTIAL_WAKE_LOCK;
    // Android shows a wake lock under its tag, so this name identifies the plugin's lock when wake
    // locks are inspected.
    final String wakeLockTag = "SocketConnection";
    WakeLockManager wakeLockManager = new WakeLockManager(applicationContext, wakeLockLevel, wakeLockTag);
    
    // This factory returns a new StreamConnection for each host, port and TLS flag it is asked
    // for, and the WireManagerFactory uses it to open connections.
    IStreamConnectionFactory streamConnectionFactory = new StreamConnectionFactory();
    wireManagerFactory = new WireManagerFactory(wakeLockManager, streamConnectionFactory);
    
    wireManagerCollection = new WireManagerCollection(wireManagerFactory);
    // Registering the plugin as listener routes the collection's notifications to the
    // onWireManager and onReset handlers above.
    wireManagerCollection.addEventListener(this);
  }
  
  //region Action handlers
  
  private void getNextEvent(CallbackContext callbackContext) {
    // This replaces any earlier callback, so only the latest getNextEvent call receives events.
    // The field is volatile so that threads reading it in sendEventPluginResult see this write.
    registeredEventCallbackContext = callbackContext;
  }
  
  private void create(CallbackContext callbackContext) {    
    // The new ID is returned as a plain string result. It is the value that start, dispose and
    // every queue action read as their first argument.
    String wireManagerId = wireManagerCollection.addWireManager();
    
    Logger.debug("Handling successful addition of new wire manager with ID '{}' by sending successful plugin result.", wireManagerId);
    
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, wireManagerId));
  }
  
  /**
   * Expects args [wireManagerId, host, port, useTls], e.g. ["id", "host", 443, true]. A missing or
   * mistyped entry becomes ERROR_INVALID_ARGUMENT. An IllegalArgumentException from connect
   * becomes ERROR_INVALID_WIREMANAGERID, and an IllegalStateException becomes ERROR_INVALID_STATE,
   * each carrying the exception's message.
   */
  private void start(JSONArray args, CallbackContext callbackContext) {
    String wireManagerId = null; // Initial null value exists as we cannot get actual value if invalid arguments are passed.
    PluginResult pluginResult;
    
    try {
      // Parse arguments.
      wireManagerId = args.getString(0);
      String host = args.getString(1);
      // getInt accepts any JSON number and truncates it, so 443.9 is read as 443. A non-numeric
      // value throws JSONException.
      int port = args.getInt(2);
      boolean useTlsConnection = args.getBoolean(3);
      
      Logger.debug("Processing start request for wire manager '{}' to connect to host '{}', port '{}' and security '{}' by issuing connect request.",
          wireManagerId,
          host,
          port,
          useTlsConnection);
      
      // OK here means only that connect returned without throwing. How the connection then
      // develops reaches JavaScript as stateChanged events through onWireManagerStateChanged.
      wireManagerCollection.connect(wireManagerId, host, port, useTlsConnection);
      pluginResult = new PluginResult(PluginResult.Status.OK);
    } catch(JSONException exception) {
      Logger.error("Failed to process start request as the request arguments could not be marshalled. See the exception for details.", exception);

      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_ARGUMENT, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(IllegalArgumentException exception) {
      // Parsing has finished before connect can throw, so wireManagerId is set in this log. Only
      // the JSONException branch can still see it as null.
      Logger.error("Failed to process start request for wire manager '{}' as the wire manager ID was invalid. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_WIREMANAGERID, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(IllegalStateException exception) {
      Logger.error("Failed to process start request for wire manager '{}' as the wire manager cannot be connected in the current state. See the exception for details.", wireManagerId, exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_STATE, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    }
    
    // Each caught branch assigns pluginResult, so the callback gets one result whether connect
    // succeeded or failed in one of the caught ways.
    callbackContext.sendPluginResult(pluginResult);
  }
  
  /**
   * Expects args [wireManagerId]. Unlike start, both failure branches report fixed messages
   * instead of the exception's text.
   */
  private void dispose(JSONArray args, CallbackContext callbackContext) {
    String wireManagerId = null; // Initial null value exists as we cannot get actual value if invalid arguments are passed.
    PluginResult pluginResult;
    
    try {
      // Parse arguments.
      wireManagerId = args.getString(0);
      
      Logger.debug("Processing dispose request for wire manager '{}' by removing the manager from the collection.", wireManagerId);
      
      wireManagerCollection.removeWireManager(wireManagerId);
      pluginResult = new PluginResult(PluginResult.Status.OK);
    } catch(IllegalArgumentException exception) {
      Logger.error("Failed to process dispose request for wire manager '{}' as the wire manager ID was invalid. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = "The given wire manager ID does not exist.";
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_WIREMANAGERID, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(JSONException exception) {
      Logger.error("Failed to process dispose request as the request arguments could not be marshalled. See the exception for details.", exception);
      
      String errorMessage = "No wire manager ID was specified for disposal.";
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_ARGUMENT, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    }
    
    callbackContext.sendPluginResult(pluginResult);
  }
  
  /**
   * Expects args [wireManagerId, data]. The OK result means only that sendData returned without
   * throwing.
   */
  private void queueData(JSONArray args, CallbackContext callbackContext) {
    String wireManagerId = null; // Initial null value exists as we cannot get actual value if invalid arguments are passed.
    PluginResult pluginResult;
    
    try {
      // Parse arguments.
      wireManagerId = args.getString(0);
      String data = args.getString(1);
      
      Logger.debug("Processing request to queue data of length '{}' for wire manager '{}' by sending data.",
          data.length(),
          wireManagerId);
      
      wireManagerCollection.sendData(wireManagerId, data);
      pluginResult = new PluginResult(PluginResult.Status.OK);
    } catch(JSONException exception) {
      Logger.error("Failed to process queue data request as the request arguments could not be marshalled. See the exception for details.", exception);
      
      String errorMessage = "Cannot process request to queue sending of data as the arguments are invalid.";
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_ARGUMENT, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(IllegalArgumentException exception) {
      Logger.error("Failed to process queue data request for wire manager '{}' as the wire manager ID was invalid. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_WIREMANAGERID, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(IllegalStateException exception) {
      Logger.error("Failed to process queue data request for wire manager '{}' as the wire manager is not connected. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_ARGUMENT, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(WireProtocolException exception) {
      Logger.error("Failed to process queue data request for wire manager '{}' as the data could not be formatted to be sent on the wire. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_SEND_FAILED, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    }
    
    callbackContext.sendPluginResult(pluginResult);
  }
  
  /**
   * Expects args [wireManagerId]. Errors are mapped the same way as in queueData, except that a
   * WireProtocolException gives ERROR_KEEPALIVE_FAILED.
   */
  private void queueKeepAlive(JSONArray args, CallbackContext callbackContext) {
    String wireManagerId = null; // Initial null value exists as we cannot get actual value if invalid arguments are passed.
    PluginResult pluginResult;
    
    try {
      // Parse arguments.
      wireManagerId = args.getString(0);
      
      Logger.debug("Processing request to queue keep-alive for wire manager '{}' by sending keep-alive.", wireManagerId);
      
      wireManagerCollection.sendKeepAlive(wireManagerId);
      pluginResult = new PluginResult(PluginResult.Status.OK);
    } catch(JSONException exception) {
      Logger.error("Failed to process queue keep-alive request as the request arguments could not be marshalled. See the exception for details.", exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_ARGUMENT, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(IllegalArgumentException exception) {
      Logger.error("Failed to process queue keep-alive request for wire manager '{}' as the wire manager ID was invalid. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_WIREMANAGERID, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(IllegalStateException exception) {
      Logger.error("Failed to process queue keep-alive request for wire manager '{}' as the wire manager is not connected. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_ARGUMENT, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(WireProtocolException exception) {
      Logger.error("Failed to process queue keep-alive request for wire manager '{}' as the keep-alive could not be formatted to be sent on the wire. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_KEEPALIVE_FAILED, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    }
    
    callbackContext.sendPluginResult(pluginResult);
  }
  
  /**
   * Expects args [wireManagerId, packetId]. packetId is read as an int, the same type that
   * dataReceived events send under dataId. Unlike queueData, a manager in the wrong state is
   * reported with ERROR_INVALID_STATE.
   */
  private void queueAcknowledgement(JSONArray args, CallbackContext callbackContext) {
    String wireManagerId = null; // Initial null value exists as we cannot get actual value if invalid arguments are passed.
    PluginResult pluginResult;
    
    try {
      // Parse arguments.
      wireManagerId = args.getString(0);
      int packetId = args.getInt(1);
      
      Logger.debug("Processing request to queue acknowledgement for packet ID '{}' for wire manager '{}' by sending acknowledgement.",
          packetId,
          wireManagerId);
      
      wireManagerCollection.sendAcknowledgement(wireManagerId, packetId);
      pluginResult = new PluginResult(PluginResult.Status.OK);
    } catch(JSONException exception) {
      Logger.error("Failed to process queue acknowledgement request as the request arguments could not be marshalled. See the exception for details.", exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_ARGUMENT, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(IllegalArgumentException exception) {
      Logger.error("Failed to process queue acknowledgement request for wire manager '{}' as the wire manager ID was invalid. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_WIREMANAGERID, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(IllegalStateException exception) {
      Logger.error("Failed to process queue acknowledgement request for wire manager '{}' as the wire manager is not connected. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_INVALID_STATE, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    } catch(WireProtocolException exception) {
      Logger.error("Failed to process queue acknowledgement request for wire manager '{}' as the acknowledgement could not be formatted to be sent on the wire. See the exception for details.",
          wireManagerId,
          exception);
      
      String errorMessage = exception.getLocalizedMessage();
      JSONObject errorDetails = createCallbackError(ErrorCodes.ERROR_ACKNOWLEDGEMENT_FAILED, errorMessage);
      pluginResult = new PluginResult(PluginResult.Status.ERROR, errorDetails);
    }
    
    callbackContext.sendPluginResult(pluginResult);
  }
  
  //endregion
  
  //region Event handlers
  
  private void sendEventPluginResult(PluginResult pluginResult) {
    // keepCallback keeps the JavaScript callback registered after this result, so one getNextEvent
    // call keeps receiving events. Without it Cordova drops the callback after the first event.
    // The field is read once, as a reset may clear it on another thread.
    final CallbackContext callbackContext = registeredEventCallbackContext;
    // Without a registered callback, either before any getNextEvent or after onReset, the event is
    // not kept for later and is lost.
    if (callbackContext != null) {
      pluginResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResult);
    } else {
      Logger.warn("Abandning sending event to plugin as no event callback is registered.");
    }
  }
  
  /**
   * Uses the same errorCode and errorMessage keys as stateChanged events from JSONEventBuilder, so
   * action errors and event errors share one JSON shape.
   */
  private JSONObject createCallbackError(int errorCode, String errorMessage) {
    Map<String, Object> errorDetails = new HashMap<String, Object>();
    
    errorDetails.put("errorCode", errorCode);
    errorDetails.put("errorMessage", errorMessage);
    
    return new JSONObject(errorDetails);
  }
  
  //endregion

  private class ActionTypes {
    /**
     * Each constant must equal the action string JavaScript passes through Cordova for execute's
     * switch to dispatch it.
     */
    public static final String GetNextEvent = "getNextEvent";
    public static final String Create = "create";
    public static final String Start = "start";
    public static final String Dispose = "dispose";
    public static final String QueueData = "queueData";
    public static final String QueueKeepAlive = "queueKeepAlive";
    public static final String QueueAcknowledgement = "queueAcknowledgement";
  }
  
  /**
   * These values are sent as errorCode in the ERROR results of actions, so changing one changes
   * what JavaScript receives for that failure.
   */
  private class ErrorCodes {
    public static final int ERROR_INVALID_ARGUMENT = -26;
    public static final int ERROR_INVALID_WIREMANAGERID = -24;
    public static final int ERROR_INVALID_STATE = -23;
    public static final int ERROR_ACKNOWLEDGEMENT_FAILED = -25;
    public static final int ERROR_KEEPALIVE_FAILED = -22;
    public static final int ERROR_SEND_FAILED = -21;
  }
}
