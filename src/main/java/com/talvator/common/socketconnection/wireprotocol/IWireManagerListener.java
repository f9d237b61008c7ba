package com.talvator.common.socketconnection.wireprotocol;

/**
 * Specifies the interface for listening to events of the IWireManager.
 */
public interface IWireManagerListener
{
	/**
	 * This occurs when data has been sent and acknowledge is received.
	 * 
	 * @param wireManager The instance of the wire manager issuing the event.
	 */
	void dataSent(IWireManager wireManager);
	
	/**
	 * This occurs when data is received.
	 * 
	 * @param wireManager The instance of the wire manager issuing the event.
	 * @param dataReadId The ID of the data read.
	 * @param data The data read.
	 */
	void dataReceived(IWireManager wireManager, int dataReadId, String data);
	
	/**
	 * This occurs when a ping is received.
	 * 
	 * @param wireManager The instance of the wire manager issuing the event.
	 */
	void heartBeatReceived(IWireManager wireManager);

	/**
	 * This callback must be executed when the State of the WireProtocol change
	 * 
	 * @param wireManager The instance of the wire manager issuing the event.
	 * @param oldState the previous state
	 * @param newState the new state
	 * @param error indicates the error state. error is null, if there is no error
	 */
	void stateChanged(IWireManager wireManager, WireState oldState, WireState newState, WireManagerError error);

}
