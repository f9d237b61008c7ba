package com.talvator.common.socketconnection.wireprotocol;

import com.talvator.common.AssertionHelper;
import com.talvator.common.IRunnableQueue;
import com.talvator.common.IWakeLockManager;
import com.talvator.common.socketconnection.IStreamConnection;
import com.talvator.common.statemachine.IStateMachineListener;
import com.talvator.common.statemachine.StateMachine;
import com.talvator.common.statemachine.StateMachineFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The manager class for a wire protocol stack instance.
 * 
 * The protocol is designed to operate via a stream reader and a stream writer to read and write packets.
 * 
 * This class is responsible for managing the connection state of a single wire instance and provides
 * higher level data functionality for the protocol.
 */
final class WireManager implements IWireManager, IWireListener, IWireProtocolListener, IStateMachineListener<WireState>
{
	private static final Logger Logger = LoggerFactory.getLogger(WireManager.class);

	private static final StateMachineFactory<WireState> stateMachineFactory;
	
	private final String id;
	private boolean initialized;
	private final IWireProtocol wireProtocol;
	private final IWireReader wireReader;
	private final IWireWriter wireWriter;
	private final StateMachine<WireState> wireStateMachine;
	private int expectedPacketId;
	private int lastPacketId;
	private IWakeLockManager wakeLockManager;
	private IWireManagerListener listener;

	static
	{
		// create the state machine factory for the wire protocol states:

		stateMachineFactory = new StateMachineFactory<WireState>(WireState.Idle);

		// Idle is the start state, and Disposed can be reached from every other state.
		// Disconnected leads only to Disposed, so a wire that has dropped cannot be reconnected
		// and needs a new manager.
		stateMachineFactory.when(WireState.Idle).canTransition(WireState.Connecting);
		stateMachineFactory.when(WireState.Idle).canTransition(WireState.Disposed);

		stateMachineFactory.when(WireState.Connecting).canTransition(WireState.Connected);
		stateMachineFactory.when(WireState.Connecting).canTransition(WireState.Disconnected);
		stateMachineFactory.when(WireState.Connecting).canTransition(WireState.Disposed);

		stateMachineFactory.when(WireState.Connected).canTransition(WireState.Disconnected);
		stateMachineFactory.when(WireState.Connected).canTransition(WireState.Disposed);

		stateMachineFactory.when(WireState.Disconnected).canTransition(WireState.Disposed);
	}	

	/**
	 * Creates a new instance of the WireManager class.
	 * 
	 * @param id The ID of the wire.
	 * @param wireProtocol The instance of the wire protocol to be managed by the wire.
	 * @param wireReader The instance of the wire reader to manage reading.
	 * @param wireWriter The instance of the wire writer to manage sending.
	 * @param wakeLockManager The wake lock manager.
	 * @param stateTransitionExecutor The queue to handle state machine transitions.
	 */
	public WireManager(String id, IWireProtocol wireProtocol, IWireReader wireReader, IWireWriter wireWriter, IWakeLockManager wakeLockManager, IRunnableQueue stateTransitionExecutor)
	{
		AssertionHelper.notNullOrEmpty(id, "id");
		AssertionHelper.notNull(wireProtocol, "wireProtocol");
		AssertionHelper.notNull(wireReader, "wireReader");
		AssertionHelper.notNull(wireWriter, "wireWriter");
		AssertionHelper.notNull(wakeLockManager, "wakeLockManager");
		AssertionHelper.notNull(stateTransitionExecutor, "stateTransitionExecutor");

		this.id = id;
		this.wireProtocol = wireProtocol;
		this.wireReader = wireReader;
		this.wireWriter = wireWriter;

		// Each manager gets its own machine from the shared factory. Transitions and their
		// stateChanged callbacks run through the supplied executor.
		this.wireStateMachine = WireManager.stateMachineFactory.createStateMachine(stateTransitionExecutor);
		this.wireStateMachine.setListener(this);

		// This instance handles events from the reader, the writer and the protocol. Those objects
		// must not be shared with another manager, because setListener would steal them.
		this.wireReader.setListener(this);
		this.wireWriter.setListener(this);
		this.wireProtocol.setListener(this);

		// The first sent packet takes ID 1 from getNextPacketId, which is the first ID this
		// manager expects to see acknowledged.
		this.expectedPacketId = 1;
		this.lastPacketId = 0;
		this.wakeLockManager = wakeLockManager;
	}

	@Override
	public void connect(String host, int port, boolean useSecureConnection) throws IllegalArgumentException, IllegalStateException
	{
		AssertionHelper.notNullOrEmpty(host, "host");

		// initialize must run first so the reader and writer loops exist before a connection is
		// made.
		if (!this.initialized)
		{
			throw new IllegalStateException("Cannot connect wire manager as this instance has not been initialized.");
		}

		// The transition succeeds only from Idle. A second connect, or a connect after a
		// disconnect or dispose, throws here before a wake lock is taken.
		if (!this.wireStateMachine.transition(WireState.Connecting))
		{
			throw new IllegalStateException("Cannot connect wire manager as it is in an invalid state: " + this.wireStateMachine.getState());
		}

		Logger.debug("Processing request to connect by acquiring wakelock and connecting the wire writer to socket using host '{}' and port '{}', and security enabled '{}'.", host, port, useSecureConnection);

		// The lock is taken once per successful Idle to Connecting transition. stateChanged
		// releases it when Connecting fails or when Connected is left, so every acquire has
		// exactly one release.
		this.wakeLockManager.acquireLock();
		
		Logger.info("The wakelock has been acquired as first stage of connecting to host '{}' and port '{}', with security enabled '{}'.", host, port, useSecureConnection);

		this.wireWriter.connect(host, port, useSecureConnection);
	}

	@Override
	public void initialize()
	{
		this.wireWriter.start();
		this.wireReader.start();

		this.initialized = true;
		
		Logger.info("The wire manager has been initialized as the reader and writer have been started.");
	}

	/**
	 * Gets the next packet ID for a write.
	 * 
	 * @return The next packet ID for a write.
	 */
	private int getNextPacketId()
	{
		// Pre-increment: lastPacketId 0 yields 1, then 2, and so on. Past Integer.MAX_VALUE the
		// int wraps to negative.
		return ++this.lastPacketId;
	}

	/**
	 * Attempts to read the next packet from the wire.
	 */
	private void readNextPacket()
	{
		// Reads are queued only while Connected. After a disconnect or dispose, the read chain
		// simply stops.
		if (this.wireStateMachine.getState() != WireState.Connected)
		{
			Logger.warn("Unable to read next packet from the wire as the wire is not connected.");

			return;
		}

		// read the next packet
		final int expectedByteCount = this.wireProtocol.getExpectedByteCount();

		Logger.debug("Issuing request to read next packet of length '{}'.", expectedByteCount);

		// The reader calls onDataRead once this many bytes are buffered, which drives the next
		// pass of the loop.
		this.wireReader.readDataToLength(expectedByteCount);
	}

	@Override
	public void dispose() throws IllegalStateException
	{
		// attempt transition to disposed.
		if (!this.wireStateMachine.transition(WireState.Disposed))
		{
			return;
		}

		Logger.debug("Processing request to dispose by disconnecting the underlying socket.");

		invokeSocketDisconnection();

		// Detached after the disconnect is requested, so later state notifications no longer reach
		// this instance.
		this.wireStateMachine.removeListener(this);
	}
	
	@Override
	public void setListener(IWireManagerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void sendAcknowledgement(int packetReadId) throws IllegalStateException, WireProtocolException
	{
		// This is an acknowledgement of a packet received from the peer. It does not use or
		// advance this side's packet IDs.
		if (this.wireStateMachine.getState() != WireState.Connected)
		{
			throw new IllegalStateException("Cannot send acknowledgement as the wire is not connected.");
		}

		// get and write the acknowledgement packet to the wire.

		final byte[] packetToWrite = this.wireProtocol.getBytesToWriteForAcknowledgment(packetReadId);

		Logger.debug("Sending acknowledgement for packet with ID '{}' by writing packet of length '{}'.", packetReadId, packetToWrite.length);

		this.wireWriter.send(packetToWrite);
	}

	@Override
	public void sendKeepAlive() throws IllegalStateException, WireProtocolException
	{
		if (this.wireStateMachine.getState() != WireState.Connected)
		{
			throw new IllegalStateException("Cannot send keep alive as the wire is not connected.");
		}

		final byte[] packetToWrite = this.wireProtocol.getBytesToWriteForKeepAlive();

		Logger.debug("Sending keep-alive by writing packet of length '{}'.", packetToWrite.length);

		// send the keep alive request
		this.wireWriter.send(packetToWrite);
	}
	
	@Override
	public void sendData(String data) throws IllegalStateException, WireProtocolException
	{
		AssertionHelper.notNull(data, "data");
		
		// only allow the send if we are connected
		if (this.wireStateMachine.getState() != WireState.Connected)
		{
			throw new IllegalStateException("Cannot send data as the wire is not connected.");
		}

		// get the packet id and convert the packet to be written
		final int packetId = getNextPacketId();
		// The ID is taken before the bytes are built. Acknowledgements must then come back in send
		// order, because acknowledgementReceived accepts only expectedPacketId.
		final byte[] packetBytes = this.wireProtocol.getBytesToWriteForPacket(packetId, data);

		Logger.debug("Sending data of length '{}' with generated packet ID '{}' by writing data of length '{}'.", data.length(), packetId, packetBytes.length);

		// write the packet bytes to the stream; the acknowledgement arrives later.
		this.wireWriter.send(packetBytes);
	}

	@Override
	public void onDataRead(byte[] receivedData)
	{
		try
		{
			Logger.debug("Handling notification of read of data of length '{}' from wire wreader by processing data via wire protocol.", receivedData.length);

			this.wireProtocol.handleBytes(receivedData);

			Logger.debug("Completing processing of read of length '{}' by issuing request to read next packet.", receivedData.length);
			
			// the protocol handled the packet successfully - queue the next read for the next packet:
			readNextPacket();
		}
		catch (InvalidProtocolPacketException e)
		{
			// No further read is queued after an invalid packet. The socket is disconnected only
			// if the transition to Disconnected succeeds, so a wire that is already disconnected
			// or disposed is left alone.
			Logger.error("Failed to handle read data of length '{}' as the packet is invalid according to the protocol. See the exception for details. Disconnection of the wire will be attempted.", receivedData.length, e);

			final WireManagerError error = new WireManagerError("An packet of length " + receivedData.length + " was read that did not adhere to the protocol: " + e.getMessage(), 105);

			// there was an error with the packet which does not adhere to the protocol. Immediately disconnect from the wire.
			if (this.wireStateMachine.transition(WireState.Disconnected, null, error))
			{
				Logger.debug("Handling successful transition of the wire manager state to disconnected by disconnecting the underlying wire.");

				invokeSocketDisconnection();
			}
			else
			{
				Logger.debug("Abandoning disconnection of the wire due to invalid read packet as the wire manager state could not be transitioned. The current state is '{}'.", this.wireStateMachine.getState());
			}
		}
	}
	
	@Override
	public void stateChanged(WireState fromState, WireState toState, Object error)
	{
		Logger.debug("Handling notification of wire manager state change from '{}' to '{}' by determining whether the wake lock should be released and propagating event.", fromState, toState);
		
		// The lock stays held from connect through the whole Connected period. It is released when
		// Connected is left, or when Connecting ends without connecting. Connecting to Connected
		// keeps it.
		if (
			fromState == WireState.Connected || 
			(fromState == WireState.Connecting && (toState == WireState.Disconnected || toState == WireState.Disposed)))
		{
			Logger.debug("Releasing wake lock as the wire manager state change from '{}' to '{}' requires the wake lock to be released.", fromState, toState);
			
			// if the wire has been connected or is being disconnected the wake lock
			// must be unlocked to allow the CPU to idle - we do this by releasing it.
			this.wakeLockManager.releaseLock();
			
			Logger.info("The wakelock has been released as part of handling wire manager state transition from '{}' to '{}'.", fromState, toState);
		}

		WireManagerError managerError = null;

		if (error != null)
		{
			// Every error passed to transition in this class is a WireManagerError or null. Any
			// other type would throw ClassCastException here.
			managerError = (WireManagerError)error;
		}

		// notify the listener of the state change event
		final IWireManagerListener listener = this.listener;

		// The field is read once into a local, so a concurrent setListener(null) cannot cause a
		// null dereference between the check and the call.
		if (listener != null)
		{
			listener.stateChanged(this, fromState, toState, managerError);
		}

		// if we aren't connected just return to wait for connect.
		if (toState != WireState.Connected)
		{
			Logger.debug("Skipping issuing first instruction to read the next packet as final part of notification of wire manager state change from '{}' to '{}' as the transition does not represent an initial connection.", fromState, toState);
			
			return;
		}

		Logger.debug("Completing handling of notification of wire manager state change from '{}' to '{}' by issuing first instruction to read the next packet.", fromState, toState);
		
		// kick off the initial packet read process:
		readNextPacket();
	}

	@Override
	public void wireConnected(IStreamConnection streamConnection)
	{
		Logger.debug("Handling notification of connection from wire writer/reader by setting the connection on the reader and attempting to transition the wire manager state to connected.");
		
		// The stream is set before the transition because the Connected state change immediately
		// queues the first read on the reader.
		this.wireReader.setInputStream(streamConnection);

		// attempt transition to connected. if the transition fails, just log it.
		if (!this.wireStateMachine.transition(WireState.Connected, new Runnable()
		{
			@Override
			public void run()
			{
				Logger.info("This instance is now connected as the wire writer has reported that the wire has successfully connected.");
			}
		}, null))
		{
			Logger.debug("Ignoring connection of wire as the connection could not transition to connected.");
			
			return;
		}
	}

	@Override
	public void wireDisconnected(String error, int errorCode)
	{
		// Error code 0 marks a requested disconnect and is reported to listeners as no error.
		final WireManagerError managerError = errorCode == 0 ? null : new WireManagerError(error, errorCode);

		Logger.debug("Handling notification of disconnection from wire writer/reader{} by attempting to transition the wire manager state to disconnected.", errorCode == 0 ? "" : " with error " + error);
		
		// if the wire manager cannot transition to the disconnected state something has happened that has disconnected the instance.
		if (!this.wireStateMachine.transition(WireState.Disconnected, null, managerError))
		{
			Logger.debug("Ignoring failure to transition the wire manager state to disconnected. The current state is '{}'.", this.wireStateMachine.getState());
		}

		// The reader and writer are stopped even if the transition failed, for example after
		// dispose.
		Logger.debug("Completing handling notification of disconnection from wire writer/reader{} by stopping reader and writer.", errorCode == 0 ? "" : " with error " + error);
		
		// stop the reader and writer.
		this.wireReader.stopReading();
		this.wireWriter.stopWriting();
		
		Logger.info("The wire has been disconnected{}. The reader and writer have been stopped.", errorCode == 0 ? "" : " with error " + error);
	}

	@Override
	public void heartBeatReceived()
	{
		Logger.debug("Handling notification of receival of heartbeat from wire protocol by notifying via native bridge.");
		
		final IWireManagerListener listener = this.listener;

		if (listener != null)
		{
			listener.heartBeatReceived(this);
		}
	}

	@Override
	public void acknowledgementReceived(int packetId)
	{
		// Acknowledgements must arrive in strict order. A skipped, repeated or unknown ID
		// disconnects the wire, and expectedPacketId is not advanced.
		if (this.expectedPacketId != packetId)
		{
			Logger.warn(
				"Received notification of receival of an acknowledgement for packet '{}' from the wire protocol when an acknowledgement for packet '{}' was expected. Immediate disconnection of the wire will be attempted.", 
				packetId, 
				this.expectedPacketId);

			// The error code is 105, the same code used for a packet that breaks the protocol.
			final WireManagerError error = new WireManagerError("An unexpected acknowledgement was received. Expected acknowledgement for packet " + expectedPacketId + " but received " + packetId, 105);

			if (this.wireStateMachine.transition(WireState.Disconnected, null, error))
			{
				Logger.debug("Performing disconnection of the wire due to invalid acknowledgement ID by disconnecting the wire writer.");
				
				invokeSocketDisconnection();
			}
			else
			{
				Logger.debug("Abandoning disconnection of the wire due to invalid acknowledgement ID as the wire is not connected - current state '{}'.", this.wireStateMachine.getState());
			}

			return;
		}

		Logger.debug("Handling receival of acknowledgement with expected packet ID '{}' by notifying of successful data send.", packetId);
		
		// Advanced only on a match, so each acknowledgement confirms exactly the next packet sent.
		this.expectedPacketId++;

		final IWireManagerListener listener = this.listener;

		if (listener != null)
		{
			listener.dataSent(this);
		}
	}

	@Override
	public void packetReceived(int packetId, String data)
	{
		Logger.debug("Handling receival of data packet of length '{}' with ID '{}' by propagating data received event.", data.length(), packetId);
		
		final IWireManagerListener listener = this.listener;

		if (listener != null)
		{
			listener.dataReceived(this, packetId, data);
		}
	}

	@Override
	public String getId()
	{
		return this.id;
	}

	@Override
	public IWireManagerListener getListener()
	{
		return this.listener;
	}
	
	/**
	 * Invokes disconnection on the underlying writer.
	 */
	private void invokeSocketDisconnection()
	{
		this.wireWriter.disconnect();
	}

}
