package com.talvator.common.socketconnection.wireprotocol;

/**
 * Defines the interface for factory which creates IWireManager instances
 */
public interface IWireManagerFactory 
{
	/**
	 * Creates a wire manager.
	 * 
	 * @return An instance of a wire manager.
	 */
	IWireManager create();
}
