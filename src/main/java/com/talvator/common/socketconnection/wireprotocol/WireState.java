package com.talvator.common.socketconnection.wireprotocol;

/** 
 * Represents the various states of the wire manager's tcp connection.
 */
public enum WireState {

	/**
	 * Represents a stopped state.
	 */
	Idle,
	
	/**
	 * Represents a disconnected state.
	 * The state a wire manager is in after it has been started.
	 */
	Disconnected,
	
	/**
	 * Represents a connecting but not fully connected state.
	 */
	Connecting,
	
	/**
	 *  Represents a connected state.
	 */
	Connected,
	
	/**
	 * Represents a disposed state.
	 */
	Disposed,
}
