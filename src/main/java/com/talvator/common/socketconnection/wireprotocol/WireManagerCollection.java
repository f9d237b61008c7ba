package com.talvator.common.socketconnection.wireprotocol;

import com.talvator.common.AssertionHelper;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages a collection of wire protocol managers.
 */
public class WireManagerCollection implements IWireManagerListener
{
	/**
	 * Copy-on-write means dispatch loops iterate over a snapshot. Listeners may add or remove
	 * themselves during an event without ConcurrentModificationException.
	 */
	private final List<IWireManagerCollectionListener> listeners;
	/**
	 * A concurrent map, so lookups, adds and removes may come from different threads.
	 */
	private final ConcurrentHashMap<String, IWireManager> wireManagerIdsToWireManagers;
	private final IWireManagerFactory wireManagerFactory;
	
	/**
	 * Creates a new instance of the WireManagerCollection class.
	 * 
	 * @param wireManagerFactory The factory used to create wire management.
	 * 
	 * @throws IllegalArgumentException If the wireManagerFactory parameter is null.
	 */
	public WireManagerCollection(final IWireManagerFactory wireManagerFactory) throws IllegalArgumentException
	{
		AssertionHelper.notNull(wireManagerFactory, "wireManagerFactory");
		
		this.listeners = new CopyOnWriteArrayList<IWireManagerCollectionListener>();
		this.wireManagerIdsToWireManagers = new ConcurrentHashMap<String, IWireManager>();
		this.wireManagerFactory = wireManagerFactory;
	}
	
	/**
	 * Creates, initializes and adds a wire protocol manager to the collection.
	 * 
	 * @return The ID of the new wire protocol manager.
	 */
	public String addWireManager()
	{
		final IWireManager wireManager = wireManagerFactory.create();
		final String id = wireManager.getId();
		
		// The listener is set before initialize, so this collection is attached before the reader
		// and writer start.
		wireManager.setListener(this);
		wireManager.initialize();

		// The manager's own ID is the key. put replaces any existing entry with the same ID.
		this.wireManagerIdsToWireManagers.put(id, wireManager);

		return id;
	}

	/**
	 * Removes and disposes of the wire protocol manager represented by the given ID.
	 * 
	 * @param wireManagerId The ID of the wire protocol manager to remove.
	 * 
	 * @throws IllegalArgumentException If a wire protocol manager for the specified ID does not exist.
	 */
	public void removeWireManager(String wireManagerId) throws IllegalArgumentException
	{
		AssertionHelper.notNullOrEmpty(wireManagerId, "wireManagerId");

		// attempt to remove from the wire protocol managers - if the removal fails, the wire protocol manager was not a part of this collection.
		final IWireManager wireToRemove = this.wireManagerIdsToWireManagers.remove(wireManagerId);
		
		// remove is atomic, so when two threads remove the same ID only one of them gets the
		// manager and disposes it. The other gets null and throws.
		if (wireToRemove == null)
		{
			throw new IllegalArgumentException("There is no wire manager with the ID '" + wireManagerId + "'.");
		}

		// Detached before dispose so collection listeners are not told about the Disposed
		// transition of a manager that is already removed.
		wireToRemove.setListener(null);
		wireToRemove.dispose();
	}

	/**
	 * Removes and disposes of all wire protocol managers in this collection.
	 */
	public void clear()
	{
		// Iteration over a ConcurrentHashMap view tolerates removal during the loop. A manager
		// added concurrently may or may not be visited.
		for (final IWireManager wireManager : this.wireManagerIdsToWireManagers.values())
		{
			this.wireManagerIdsToWireManagers.remove(wireManager.getId());
			wireManager.setListener(null);
			wireManager.dispose();
		}
	}

	/**
	 * Attempts to connect to the provided host name and port number.
	 * 
	 * @param wireManagerId      The ID of the wire protocol manager to connect.
	 * @param hostname           The hostname to connect to.
	 * @param port               The port to use for communication.
	 * @param useSecureConnection Specifies a boolean indicating whether the connection should be secure.
	 * 
	 * @throws IllegalArgumentException If a wire protocol manager for the specified ID does not exist.
	 * @throws IllegalStateException If the wire protocol manager is not in a valid state to connect to a remote host.
	 */
	public void connect(String wireManagerId, String hostname, int port, boolean useSecureConnection) throws IllegalArgumentException, IllegalStateException
	{
		AssertionHelper.notNullOrEmpty(wireManagerId, "wireManagerId");		
		final IWireManager wireManager = this.wireManagerIdsToWireManagers.get(wireManagerId);
		
		if (wireManager == null)
		{
			throw new IllegalArgumentException("There is no wire manager with the given ID '" + wireManagerId + "'.");
		}

		// Null or empty hostname, a missing initialize, or a state other than Idle are all
		// rejected by the manager itself.
		wireManager.connect(hostname, port, useSecureConnection);
	}
	
	/**
	 * Sends an acknowledgement for the packet with the given packet ID.
	 * 
	 * @param wireManagerId The ID of the wire protocol manager over which to send the acknowledgement.
	 * @param packetId The ID of the packet for which an acknowledgement is to be sent.
	 * 
	 * @throws IllegalArgumentException If a wire protocol manager for the specified ID does not exist.
	 * @throws IllegalStateException If the wire protocol manager is not in a valid state to send the acknowledgement.
	 * @throws WireProtocolException If the acknowledgement could not be generated as per the protocol.
	 */
	public void sendAcknowledgement(String wireManagerId, int packetId) throws IllegalArgumentException, IllegalStateException, WireProtocolException
	{
		AssertionHelper.notNullOrEmpty(wireManagerId, "wireManagerId");		
		final IWireManager wireManager = this.wireManagerIdsToWireManagers.get(wireManagerId);
		
		if (wireManager == null)
		{
			throw new IllegalArgumentException("There is no wire manager with the given ID '" + wireManagerId + "'.");
		}

		wireManager.sendAcknowledgement(packetId);
	}	
	
	/**
	 * Sends the given data over the wire protocol manager with the given ID.
	 * 
	 * @param wireManagerId The ID of the wire protocol manager over which to send the data.
	 * @param data The data to send.
	 * 
	 * @throws IllegalArgumentException If a wire protocol manager for the specified ID does not exist.
	 * @throws IllegalStateException If the wire protocol manager is not in a valid state to send data.
	 * @throws WireProtocolException If the data could not be generated as per the protocol.
	 */
	public void sendData(String wireManagerId, String data) throws IllegalArgumentException, IllegalStateException, WireProtocolException
	{
		AssertionHelper.notNullOrEmpty(wireManagerId, "wireManagerId");		
		final IWireManager wireManager = this.wireManagerIdsToWireManagers.get(wireManagerId);
		
		if (wireManager == null)
		{
			throw new IllegalArgumentException("There is no wire manager with the given ID '" + wireManagerId + "'.");
		}

		// A null data argument is rejected by the manager, not by this collection.
		wireManager.sendData(data);
	}
	
	/**
	 * Sends a keep alive for the wire protocol manager with the given ID.
	 * 
	 * @param wireManagerId The ID of the wire protocol manager over which to send the keep alive.
	 * 
	 * @throws IllegalArgumentException If a wire protocol manager for the specified ID does not exist.
	 * @throws IllegalStateException If the wire protocol manager is not in a valid state to send the keep alive.
	 * @throws WireProtocolException If the keep alive could not be generated as per the protocol.
	 */
	public void sendKeepAlive(String wireManagerId) throws IllegalArgumentException, IllegalStateException, WireProtocolException
	{
		AssertionHelper.notNullOrEmpty(wireManagerId, "wireManagerId");		
		final IWireManager wireManager = this.wireManagerIdsToWireManagers.get(wireManagerId);
		
		if (wireManager == null)
		{
			throw new IllegalArgumentException("There is no wire manager with the given ID '" + wireManagerId + "'.");
		}

		wireManager.sendKeepAlive();
	}

	/**
	 * Registers the given object as a listener for events from the collection.
	 * 
	 * @param listener The listener to receive events from the collection.
	 * 
	 * @throws IllegalArgumentException If the parameter listener is null.
	 */
	public void addEventListener(final IWireManagerCollectionListener listener) throws IllegalArgumentException
	{
		AssertionHelper.notNull(listener, "listener");
		
		this.listeners.add(listener);
	}
	
	/**
	 * Removes the registration of the given object as a event listener for events from the collection.
	 * 
	 * @param listener The listener to remove from receiving events from the collection.
	 * 
	 * @return true if the listener was successfully removed, false otherwise.
	 * 
	 * @throws IllegalArgumentException If the listener parameter is null.
	 */
	public boolean removeEventListener(final IWireManagerCollectionListener listener) throws IllegalArgumentException
	{
		AssertionHelper.notNull(listener, "listener");
		
		// Only the first occurrence is removed. A listener added twice stays registered once.
		return this.listeners.remove(listener);
	}

	@Override
	public void dataSent(IWireManager wireManager)
	{
		// Listeners are called on the thread that raised the event, in registration order. An
		// exception from one listener stops delivery to the rest.
		for (final IWireManagerCollectionListener listener : this.listeners)
		{
			listener.onWireManagerDataSent(wireManager.getId());
		}
	}
	
	@Override
	public void dataReceived(IWireManager wireManager, int packetId, String data)
	{
		for (final IWireManagerCollectionListener listener : this.listeners)
		{
			listener.onWireManagerDataReceived(wireManager.getId(), packetId, data);
		}
	}
	
	@Override
	public void heartBeatReceived(IWireManager wireManager)
	{
		for (final IWireManagerCollectionListener listener : this.listeners)
		{
			listener.onWireManagerKeepAliveReceived(wireManager.getId());
		}
	}
	
	@Override
	public void stateChanged(IWireManager wireManager, WireState fromState, WireState toState, WireManagerError error)
	{
		for (final IWireManagerCollectionListener listener : this.listeners)
		{
			listener.onWireManagerStateChanged(wireManager.getId(), fromState, toState, error);
		}
	}
}
