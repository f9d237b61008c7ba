/*
 * Integer codes that stateChanged events carry as oldState and newState, one for each converted
 * WireState value.
 */
package com.talvator.socketconnection;

/** Socket connection plugin state enumeration. */
public class SocketConnectionPluginState {
  public static final int Idle = 0;
  public static final int Connecting = 1;
  public static final int Connected = 2;
  public static final int Disconnected = 3;
  public static final int Destroyed = 4;
}
