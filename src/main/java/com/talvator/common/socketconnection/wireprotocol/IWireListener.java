package com.talvator.common.socketconnection.wireprotocol;

import com.talvator.common.socketconnection.IStreamConnection;

/**
 * Specifies the interface for listening to events of the IWireReader and IWireWriter.
 */
public interface IWireListener
{
	/**
	 * This occurs when a connection has been made.
	 * 
	 * @param streamConnection The stream connection which has connected.
	 */
	public void wireConnected(IStreamConnection streamConnection);

	/**
	 * This occurs when a connection is disconnected by either error, or by the remote side calling dispose.
	 * 
	 * @param error If there was an error on disconnected, this specifies the error message. If the disconnect was requested, this message will be an empty string.
	 * @param errorCode If there was an error on disconnected, this specifies the error code that should be used. If the disconnect was requested, this will be 0.
	 */
	public void wireDisconnected(String error, int errorCode);

	/**
	 * This occurs when data is read from the connection.
	 * 
	 * @param data The data that has been read.
	 */
	public void onDataRead(byte[] data);
}
