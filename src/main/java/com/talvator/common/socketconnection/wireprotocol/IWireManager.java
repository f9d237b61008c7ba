package com.talvator.common.socketconnection.wireprotocol;

/**
 * The interface for a wire protocol manager.
 */
public interface IWireManager
{
	/**
	 * Starts the internal instances of wire protocol reader and writer.
	 * This must be called before any other call to this class.
	 */
	void initialize() throws IllegalStateException;

	/**
	 * Connects to a remote host and port.
	 * 
	 * @param host The host to connect to.
	 * @param port The port to connect to the host on.
	 * @param securityEnabled true if should attempt a secure connection, false otherwise.
	 * 
	 * 
	 * @throws IllegalArgumentException If the host parameter is null or empty.
	 * @throws IllegalStateException If the wire manager has not been initialized or is not idle.
	 */
	void connect(String host, int port, boolean securityEnabled) throws IllegalArgumentException, IllegalStateException;

	/**
	 * Disconnects the wire immediately.
	 */
	void dispose();

	/**
	 * Gets the ID of the wire protocol manager.
	 * 
	 * @return The ID of the wire protocol manager.
	 */
	public String getId();
	
	/**
	 * Gets the listener for wire protocol manager events.
	 * 
	 * @return The listener for wire protocol manager events.
	 */
	public IWireManagerListener getListener();

	/**
	 * Sets the listener for events from the wire protocol manager.
	 * 
	 * @param listener The listener for events from the wire protocol manager.
	 */
	public void setListener(IWireManagerListener listener);
	
	/**
	 * Sends an acknowledgement for the packet with the given packet ID.
	 * 
	 * @param packetReadId The ID of the packet for which an acknowledgement is to be sent.
	 * 
	 * @throws IllegalStateException If the wire is not in a valid state to send the acknowledgement.
	 * @throws WireProtocolException If the acknowledgement could not be generated as per the protocol.
	 */
	void sendAcknowledgement(int packetReadId) throws IllegalStateException, WireProtocolException;

	/**
	 * Sends a keep alive request.
	 * 
	 * @throws IllegalStateException If the wire is not connected.
	 * @throws WireProtocolException If the keep alive could not be generated as per the protocol.
	 */
	void sendKeepAlive() throws IllegalStateException, WireProtocolException;
	
	/**
	 * Sends the specified data as a packet on the wire.
	 * 
	 * @param data The data to send.
	 * 
	 * @throws IllegalArgumentException If the data is null.
	 * @throws IllegalStateException If the wire is not connected.
	 * @throws WireProtocolException If the data could not be generated as a packet as per the protocol.
	 */
	void sendData(String data) throws IllegalStateException, WireProtocolException;
}
