package com.talvator.common.socketconnection.wireprotocol;

/**
 * The exception that is thrown when an invalid packet is read.
 */
public final class InvalidProtocolPacketException extends Exception
{
	/**
	 * Exception is Serializable, so a fixed ID keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new instance of the InvalidProtocolPacketException class.
	 * 
	 * @param message The message for the exception.
	 */
	public InvalidProtocolPacketException(String message)
	{
		super(message);
	}
	
	/**
	 * Creates a new instance of the InvalidProtocolPacketException class.
	 * 
	 * @param message The message for the exception.
	 * @param innerException the original exception.
	 */
	public InvalidProtocolPacketException(String message, Exception innerException)
	{
		// The cause is kept so its stack trace shows up alongside the protocol failure.
		super(message, innerException);
	}
}
