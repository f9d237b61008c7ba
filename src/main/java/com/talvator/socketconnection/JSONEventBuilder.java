package com.talvator.socketconnection;

import com.talvator.common.socketconnection.wireprotocol.WireManagerError;
import com.talvator.common.socketconnection.wireprotocol.WireState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Helper for constructing JSON data to represent events. */
final class JSONEventBuilder {
  
  /**
   * Create a data received event.
   * @param wireManagerId The wire manager ID associated with the event.
   * @param packetId The packet ID associated with the data.
   * @param data The data received.
   */
  public static JSONObject createDataReceivedEvent(
      String wireManagerId,
      int packetId,
      String data) {
    // Every event carries eventType and socketId; the per-event fields are added on top of that
    // common map.
    Map<String, Object> element = createCommonResultsMap(EventTypes.DataReceived, wireManagerId);
    // Packet IDs reach JavaScript under the dataId key, and queueAcknowledgement takes the same
    // number back.
    element.put(ArgumentNames.DataId, packetId);
    element.put(ArgumentNames.Data, data);
    
    return new JSONObject(element);
  }
  
  /**
   * Create a keep-alive received event.
   * @param wireManagerId The wire manager ID associated with the event.
   */
  public static JSONObject createKeepAliveReceivedEvent(
      String wireManagerId) {
    Map<String, Object> element = createCommonResultsMap(EventTypes.KeepAliveReceived, wireManagerId);
    
    return new JSONObject(element);
  }
  
  /**
   * Create a data sent event.
   * @param wireManagerId The wire manager ID associated with the event.
   */
  public static JSONObject createDataSentEvent(
      String wireManagerId) {
    Map<String, Object> element = createCommonResultsMap(EventTypes.DataSent, wireManagerId);
    
    return new JSONObject(element);
  }
  
  /**
   * Create a status changed event.
   * @param wireManagerId The wire manager ID associated with the event.
   * @param oldState The old state of the wire manager.
   * @param newState The new state of the wire manager.
   * @param error The error associated with the state change.
   */
  public static JSONObject createStateChangedEvent(
      String wireManagerId,
      WireState oldState,
      WireState newState,
      WireManagerError error) {
    Map<String, Object> element = createCommonResultsMap(EventTypes.StateChanged, wireManagerId);
    element.put(ArgumentNames.OldState, convertState(oldState));
    element.put(ArgumentNames.NewState, convertState(newState));
    // With no error, the two error keys are left out entirely rather than sent as null.
    if (error != null) {
      element.put(ArgumentNames.ErrorCode, error.getErrorCode());
      element.put(ArgumentNames.ErrorMessage, error.getErrorMessage());
    }
    
    return new JSONObject(element);
  }
  
  private static Map<String, Object> createCommonResultsMap(
      String eventType,
      String wireManagerId) {
    // A new map per call, so events never share state.
    Map<String, Object> element = new HashMap<String, Object>();
    element.put(ArgumentNames.EventType, eventType);
    element.put(ArgumentNames.WireManagerId, wireManagerId);
    return element;
  }
  
  /**
   * Disposed is sent as SocketConnectionPluginState.Destroyed. A null state throws
   * NullPointerException, as switching on a null enum always does.
   */
  private static int convertState(WireState state) {
    switch (state) {
      case Idle: return SocketConnectionPluginState.Idle;
      case Connecting: return SocketConnectionPluginState.Connecting;
      case Connected: return SocketConnectionPluginState.Connected;
      case Disconnected: return SocketConnectionPluginState.Disconnected;
      case Disposed: return SocketConnectionPluginState.Destroyed;
      // TODO: should this be an exception?!
      default: return -1;
    }
  }
  
  /**
   * All events go through the single getNextEvent callback, so this eventType string is the only
   * way to tell them apart.
   */
  private class EventTypes {
    public static final String StateChanged = "stateChanged";
    public static final String KeepAliveReceived = "keepAliveReceived";
    public static final String DataSent = "dataSent";
    public static final String DataReceived = "dataReceived";
  }
  
  private class ArgumentNames {
    public static final String EventType = "eventType";
    /**
     * The JSON key is socketId even though the constant is named WireManagerId; changing the
     * string changes every event sent.
     */
    public static final String WireManagerId = "socketId";
    
    public static final String OldState = "oldState";
    public static final String NewState = "newState";
    public static final String ErrorCode = "errorCode";
    public static final String ErrorMessage = "errorMessage";
    
    public static final String Data = "data";
    public static final String DataId = "dataId";
  }
}
