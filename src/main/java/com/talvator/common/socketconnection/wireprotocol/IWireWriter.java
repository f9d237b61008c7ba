package com.talvator.common.socketconnection.wireprotocol;

/**
 * An interface for connecting and writing to the socket connection.
 */
public interface IWireWriter
{
	/**
	 * Sets the listener for wire protocol events.
	 * 
	 * @param listener The listener for the events.
	 */
	public void setListener(IWireListener listener);

	/**
	 * Connects to a remote host and port.
	 * 
	 * @param host The host to connect to.
	 * @param port The port to connect to the host on.
	 * @param isSecure Should we send a secure request to the connection
	 */
	public void connect(String host, int port, boolean isSecure);
	
	/**
	 * Disconnect from the wire and abort the connection
	 */
	public void disconnect();
	
	/**
	 * Start the wire loop
	 */
	public void start();
	
	/**
	 * Stop the wire loop
	 */
	public void stopWriting();
	
	/**
	 * Send data over the wire
	 * 
	 * @param data The bytes to send.
	 */
	public void send(byte[] data);
}
