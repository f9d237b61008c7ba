package com.talvator.common.socketconnection.wireprotocol;

/**
 * Provides events for information from a wire protocol manager collection.
 */
public interface IWireManagerCollectionListener
{
	/**
	 * Occurs after data is sent from a wire protocol manager in the collection.
	 * 
	 * @param id The ID of the wire protocol manager from which the event occurred.
	 */
	public void onWireManagerDataSent(String id);
	
	/**
	 * Occurs after data is received from a wire protocol manager in the collection.
	 * 
	 * @param id The ID of the wire protocol manager from which the event occurred.
	 * @param packetId The ID of the packet.
	 * @param data The data received.
	 */
	public void onWireManagerDataReceived(String id, int packetId, String data);
	
	/**
	 * Occurs after a keep alive is received from a wire protocol manager in the collection.
	 * 
	 * @param id The ID of the wire protocol manager from which the event occurred.
	 */
	public void onWireManagerKeepAliveReceived(String id);
	
	/**
	 * Occurs when the state of a wire protocol manager in the collection changes.
	 * 
	 * @param id The ID of the wire protocol manager from which the event occurred.
	 * @param fromState The previous state of the wire protocol manager.
	 * @param toState The current state of the wire protocol manager.
	 * @param error If the state changed as the result of an error, a WireManagerError with details regarding that error. Otherwise, null.
	 */
	public void onWireManagerStateChanged(String id, WireState fromState, WireState toState, WireManagerError error);
}
