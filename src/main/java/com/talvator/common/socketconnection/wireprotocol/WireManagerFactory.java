package com.talvator.common.socketconnection.wireprotocol;

import com.talvator.common.AssertionHelper;
import com.talvator.common.IWakeLockManager;
import com.talvator.common.RunnableQueue;
import com.talvator.common.socketconnection.IStreamConnectionFactory;
import com.talvator.common.socketconnection.WireReader;
import com.talvator.common.socketconnection.WireWriter;

import java.util.UUID;

/**
 * Represents a wire manager factory that produces {@link IWireManager} instances for communication over streams.
 */
public final class WireManagerFactory implements IWireManagerFactory {

	/**
	 * Initializes a new {@link WireManagerFactory} instance.
	 */
	public WireManagerFactory(IWakeLockManager wakeLockManager, IStreamConnectionFactory streamConnectionFactory) {
		AssertionHelper.notNull(wakeLockManager, "wakeLockManager");
		AssertionHelper.notNull(streamConnectionFactory, "streamConnectionFactory");
		this.wakeLockManager = wakeLockManager;
		this.streamConnectionFactory = streamConnectionFactory;
	}

	private final IWakeLockManager wakeLockManager;

	private IStreamConnectionFactory streamConnectionFactory;

	/** 
	 * Creates a {@link IWireManager} instance for communication over streams.
	 * @return A {@link IWireManager} instance for communication over streams.
	 */
	@Override
	public IWireManager create() {
		String id = UUID.randomUUID().toString();
		IWireProtocol wireProtocol = new WireProtocol();
		WireReader wireReader = new WireReader();
		WireWriter wireWriter = new WireWriter(this.streamConnectionFactory);
		return new WireManager(id, wireProtocol, wireReader, wireWriter, this.wakeLockManager, new RunnableQueue());
	}
}
