package com.talvator.common.socketconnection.wireprotocol;

import com.talvator.common.AssertionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents a wire protocol
 */
final class WireProtocol implements IWireProtocol {

	private static final int NumberOfBytesInInteger = Integer.SIZE / Byte.SIZE;
	private static final int NumberOfBytesInPacketHeader = NumberOfBytesInInteger * 2;

	private IWireProtocolListener wireProtocolListener;

	/**
	 * Initializes a new {@link WireProtocol} instance.
	 */
	public WireProtocol() {
		super();
		this.state = WireProtocolState.Id;
	}

	private WireProtocolState state;
	private int lastReadId;
	private int lastReadSize;

	/**
	 * Adds a wire protocol listener to receive handled packets.
	 * @param wireProtocolListener A wire protocol listener instance to receive handled packets.
	 */
	public void setListener(IWireProtocolListener wireProtocolListener) {
		this.wireProtocolListener = wireProtocolListener;
	}

	/**
	 * Handles bytes read from a stream.
	 * @param bytes The bytes read from the stream.
	 * @throws InvalidProtocolPacketException An invalid protocol packet exception occured.
	 */
	public void handleBytes(byte[] bytes) throws InvalidProtocolPacketException {
		AssertionHelper.notNull(bytes, "bytes");

		// If the expected bytes count hasn't been met.
		int expectedBytes = this.getExpectedByteCount();
		if (bytes.length != expectedBytes) {
			throw new InvalidProtocolPacketException("Bytes length: " + bytes.length + " is not the expected: " + expectedBytes);
		}

		switch (this.state) {
			case Id:
				this.handlePacketId(bytes);
				break;
			case Length:
				this.handlePacketLength(bytes);
				break;
			case Payload:
				this.handlePacketPayload(bytes);
		}
	}

	/**
	 * Gets the expected byte count for the current operation.
	 * @return The expected byte count for the current operation.
	 */
	public int getExpectedByteCount() {
		if (this.state == WireProtocolState.Payload) {
			return this.lastReadSize;
		} else {
			return NumberOfBytesInInteger;
		}
	}

	/**
	 * Gets the bytes to send over the stream for an acknowledgment packet.
	 * @param packetId The acknowledgment packet ID.
	 * @return The bytes to send over the stream for an acknowledgment packet.
	 * @throws WireProtocolException When an exception occurs.
	 */
	public byte[] getBytesToWriteForAcknowledgment(int packetId) throws WireProtocolException {
		try {
			return this.getBytesToWritePacket(packetId, 0).toByteArray();
		} catch (IOException e) {
			throw new WireProtocolException("Could not get bytes to write acknowledgment packet, see inner exception for details.", e);
		}
	}

	/**
	 * Gets the bytes to send over the stream for a packet.
	 * @param packetId The packet ID.
	 * @param data The data payload.
	 * @return The bytes to send over the stream for a packet.
	 * @throws WireProtocolException When an exception occurs.
	 */
	public byte[] getBytesToWriteForPacket(int packetId, String data) throws WireProtocolException {
		AssertionHelper.notNull(data, "data");

		try {
			byte[] dataBytes = GZipCompressor.compress(data);
			ByteArrayOutputStream byteArrayOutputStream = this.getBytesToWritePacket(packetId, dataBytes.length);
			byteArrayOutputStream.write(dataBytes, 0, dataBytes.length);
			return byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			throw new WireProtocolException("Could not get bytes to write packet, see inner exception for details.", e);
		}
	}

	/**
	 * Gets the bytes to send over the stream for a keep alive packet.
	 * @return The bytes to send over the stream for a keep alive packet.
	 * @throws WireProtocolException Thrown when an exception occurs.
	 */
	public byte[] getBytesToWriteForKeepAlive() throws WireProtocolException {
		try {
			return this.getBytesToWritePacket(0, 0).toByteArray();
		} catch (Exception e) {
			throw new WireProtocolException("Could not get bytes to write keep alive packet, see inner exception for details.", e);
		}
	}

	private ByteArrayOutputStream getBytesToWritePacket(int packetId, int dataSize) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(dataSize + NumberOfBytesInPacketHeader);
		outputStream.write(this.toByteArray(packetId));
		outputStream.write(this.toByteArray(dataSize));
		return outputStream;
	}

	private void handlePacketId(byte[] bytes)  throws InvalidProtocolPacketException {
		int packetId;
		try {
			packetId = this.fromByteArray(bytes);
		} catch (Exception e) {
			throw new InvalidProtocolPacketException("Could not convert bytes to number", e);
		}

		if (packetId == 0) { // 0 is treated like a heart beat.
			this.state = WireProtocolState.Id;
			if (this.wireProtocolListener != null) {
				this.wireProtocolListener.heartBeatReceived();
			}
		} else {
			this.lastReadId = packetId;
			this.state = WireProtocolState.Length;
		}
	}

	private void handlePacketLength(byte[] bytes) throws InvalidProtocolPacketException {
		int packetSize;
		try {
			packetSize = this.fromByteArray(bytes);
		} catch (Exception e) {
			throw new InvalidProtocolPacketException("Could not convert bytes to number", e);
		}

		if (packetSize < 0) {
			throw new InvalidProtocolPacketException("Packet length: " + packetSize + " is negative");
		}

		if (packetSize == 0) { // acknowledgment.
			if (this.wireProtocolListener != null) {
				this.wireProtocolListener.acknowledgementReceived(this.lastReadId);
			}
			this.state = WireProtocolState.Id;
		} else {
			this.lastReadSize = packetSize;
			this.state = WireProtocolState.Payload;
		}
	}

	private void handlePacketPayload(byte[] payloadBytes) throws InvalidProtocolPacketException {
		if (this.wireProtocolListener != null) {
			String payload;
			try {
				payload = GZipCompressor.decompress(payloadBytes);
				this.wireProtocolListener.packetReceived(this.lastReadId, payload);
			} catch (Exception e) {
				throw new InvalidProtocolPacketException("Could not handle packet payload, see inner exception for details.", e);
			}
		}

		this.state = WireProtocolState.Id;
	}

	private byte[] toByteArray(int value) {
        return ByteBuffer.allocate(NumberOfBytesInInteger).putInt(value).array();
    }

	private int fromByteArray(byte [] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

	/**
	 * Represents a wire protocol state.
	 */
	private enum WireProtocolState {

		/**
		 * Initial state to read packet ID.
		 */
		Id,

		/**
		 * State when reading packet length.
		 */
		Length,

		/**
		 * State when reading packet payload.
		 */
		Payload,
	}
}
