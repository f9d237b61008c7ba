package com.talvator.common.socketconnection.wireprotocol;

/**
 * Defines the interface for implementation of a wire protocol listener.
 * 
 * The protocol is designed to operate via a stream reader and a stream writer to read and
 * write packets.
 */
interface IWireProtocolListener
{
	/**
	 * Occurs when a packet has been received.
	 * 
	 * @param packetId The ID of the packet.
	 * @param data The data received.
	 */
	void packetReceived(int packetId, String data);

	/**
	 * Occurs when an acknowledgement PDU has been received.
	 * 
	 * @param packetId The ID of the packet for which an acknowledgement was received.
	 */
	void acknowledgementReceived(int packetId);

	/**
	 * Occurs when a keep alive PDU has been received.
	 */
	void heartBeatReceived();
}
