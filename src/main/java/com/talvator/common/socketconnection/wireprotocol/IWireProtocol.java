package com.talvator.common.socketconnection.wireprotocol;

/**
 * Defines the interface for implementation of a wire protocol.
 * 
 * The protocol is designed to operate via a stream reader and a stream writer to read and
 * write packets.
 */
interface IWireProtocol
{
	/**
	 * Gets the number of bytes expected for the next packet.
	 * 
	 * @return The number of bytes expected for the next packet.
	 */
	public int getExpectedByteCount();

	/**
	 * Sets the listener for wire protocol events.
	 * 
	 * @param listener The listener for the events.
	 */
	public void setListener(IWireProtocolListener listener);

	/**
	 * Gets the bytes to write that represent the given data packet.
	 * 
	 * @param packetId The ID of the packet.
	 * @param data The data in the packet.
	 * 
	 * @return The bytes to write.
	 * 
	 * @throws WireProtocolException If the provided parameters do not conform to the requirements of the packet.
	 */
	public byte[] getBytesToWriteForPacket(int packetId, String data) throws WireProtocolException;

	/**
	 * Gets the bytes to write to send for a keep alive.
	 * 
	 * @return The bytes to write to send the keep alive.
	 * 
	 * @throws WireProtocolException If the packet is not in an acceptable format.
	 */
	public byte[] getBytesToWriteForKeepAlive() throws WireProtocolException;
	
	/**
	 * Gets the bytes to write to send for the packet with the given ID.
	 * 
	 * @param packetId The ID of the packet for which an acknowledgement will be sent.
	 * 
	 * @return The bytes to write to send the acknowledgement.
	 * 
	 * @throws WireProtocolException If the packet is not in an acceptable format.
	 */
	public byte[] getBytesToWriteForAcknowledgment(int packetId) throws WireProtocolException;

	/**
	 * Handles the bytes received and invokes the relevant listener events.
	 * 
	 * @param bytes The bytes received.
	 * 
	 * @throws InvalidProtocolPacketException If the packet is not in an acceptable format.
	 */
	public void handleBytes(byte[] bytes) throws InvalidProtocolPacketException;
}
