package com.talvator.common.socketconnection;

import com.talvator.common.AbstractStoppableThread;
import com.talvator.common.socketconnection.wireprotocol.IWireListener;
import com.talvator.common.socketconnection.wireprotocol.IWireWriter;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wire writer.
 */
public final class WireWriter extends AbstractStoppableThread implements IWireWriter {

	/**
	 * Upper bound in milliseconds on each idle wait. After it, running and the queue are checked
	 * again even without a notify.
	 */
	private static int SyncTimeout = 10000;
	private static Logger Logger = LoggerFactory.getLogger(WireWriter.class);

	private boolean running = false;
	private IWireListener listener;
	private IStreamConnection streamConnection;
	private Object sync = new Object();
	private LinkedBlockingQueue<ActionWrapper> actionQueue = new LinkedBlockingQueue<ActionWrapper>();
	private IStreamConnectionFactory streamConnectionFactory;

	/**
	 * Initializes a new instance of the WireWriter class.
	 *
	 * @param streamConnectionFactory    A stream connection factory.
	 */
	public WireWriter(IStreamConnectionFactory streamConnectionFactory) {
		this.streamConnectionFactory = streamConnectionFactory;
	}

	/**
	 * Starts the thread instance that will treat the requests for sending data over the wire.
	 */
	@Override
	public void start() {
		synchronized(this.sync) {
			// Set before the thread starts, so run() does not see false and return at once.
			this.running = true;
		}
		super.start();
	}

	/**
	 * Stops the current thread instance.
	 */
	@Override
	public void stopThread() {
		synchronized(this.sync) {
			this.running = false;
			this.sync.notify();
		}
	}

	/**
	 * Stops the sending thread
	 */
	@Override
	public void stopWriting() {
		this.stopThread();
	}

	/**
	 * The task executed by the thread instance to treat the commands being sent.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				ArrayList<ActionWrapper> cacheCollection;
				synchronized(this.sync) {
					if (!this.running) {
						return;
					}

					if (this.actionQueue.isEmpty()) {
						this.sync.wait(SyncTimeout);
						continue;
					}

					cacheCollection = new ArrayList<ActionWrapper>();
					// Drains every queued action under the lock and runs them outside it, in queue
					// order. A Send queued after a Connect therefore uses the new connection.
					this.actionQueue.drainTo(cacheCollection);
				}

				for (int i = 0; i < cacheCollection.size(); i++) {
					this.executeAction(cacheCollection.get(i));
				}
			}
			catch(InterruptedException exception) {
				// Errors that escape an action are reported with code 202 and the loop continues.
				// Any actions left in that drained batch are not run.
				Logger.error("Failed to write wire data as the thread was interrupted. See the exception for more details.", exception);
				listener.wireDisconnected(exception.getMessage(), 202);
			}
			catch(Exception exception) {
				Logger.error("Failed to write wire data due to an exception. See the exception for more details.", exception);
				listener.wireDisconnected(exception.getMessage(), 202);
			}
		}
	}

	/**
	 * Executes an action.
	 *
	 * @param action    The action to execute.
	 */
	private void executeAction(ActionWrapper action) {
		try {
			switch(action.getAction()) {
				case Connect:
					// Each Connect replaces the current connection. The previous one is not closed
					// here.
					this.streamConnection = this.streamConnectionFactory.getStreamConnection(
							action.getHost(), action.getPort(), action.getIsSecure());

					if (listener != null) {
						listener.wireConnected(this.streamConnection);
					}

					break;
				case Disconnect:
					// Disconnect and Send need an earlier Connect. Without one the connection is
					// null, and the error reaches run(), which reports 202.
					this.streamConnection.close();

					if (listener != null) {
						// Code 0 marks a close that was asked for, as opposed to a failure.
						listener.wireDisconnected("Stream connection closed", 0);
					}

					break;
				case Send:
					this.streamConnection.write(action.getData());
			}
		}
		catch (WireDisconnectedException exception) {
			Logger.error("Failed to execute action '{}' as the wire disconnected, see the exception for details", action.getAction(), exception);
			// A failed action is reported with its own code, and the next action in the batch
			// still runs.
			if (this.listener != null) {
				this.listener.wireDisconnected(exception.getMessage(), exception.getErrorCode());
			}
		}
	}

	@Override
	public void connect(String host, int port, boolean isSecure) {
		synchronized(this.sync) {
			this.actionQueue.add(new ActionWrapper(host, port, isSecure));
			this.sync.notify();
		}
	}

	@Override
	public void disconnect() {
		synchronized(this.sync) {
			this.actionQueue.add(new ActionWrapper());
			this.sync.notify();

		}
	}

	@Override
	public void send(byte[] data) {
		synchronized(this.sync) {
			this.actionQueue.add(new ActionWrapper(data));
			this.sync.notify();
		}
	}

	@Override
	public void setListener(IWireListener listener) {
		this.listener = listener;
	}

	/************************************************************************************************/
	/* HELPERS                                                                                      */
	/************************************************************************************************/

	/**
	 * A wrapper class for wire writer actions.
	 */
	private class ActionWrapper {

		private WireAction action;
		private String host;
		private int port;
		private boolean isSecure;
		private byte[] data;

		/**
		 * Initializes a new instance of the ActionWrapper class for connect actions.
		 *
		 * @param host            The host to connect to.
		 * @param port            The port to connect to.
		 * @param isSecure        Boolean value indicating whether the connection should be secure.
		 */
		public ActionWrapper(String host, int port, boolean isSecure) {
			this.action = WireAction.Connect;
			this.host = host;
			this.port = port;
			this.isSecure = isSecure;
		}

		/**
		 * Initializes a new instance of the ActionWrapper class for send actions.
		 *
		 * @param data            The data to send.
		 */
		public ActionWrapper(byte[] data) {
			this.action = WireAction.Send;
			// The array is kept as given, not copied. Changes the caller makes before the writer
			// thread sends it are sent too.
			this.data = data;
		}

		/**
		 * Initializes a new instance of the ActionWrapper class for disconnect actions.
		 */
		public ActionWrapper() {
			this.action = WireAction.Disconnect;
		}

		/**
		 * Gets the action.
		 *
		 * @return the action
		 */
		public WireAction getAction() {
			return action;
		}

		/**
		 * Gets the host.
		 *
		 * @return the host
		 */
		public String getHost() {
			return host;
		}

		/**
		 * Gets the port.
		 *
		 * @return the port
		 */
		public int getPort() {
			return port;
		}

		/**
		 * Gets the isSecure.
		 *
		 * @return the isSecure
		 */
		public boolean getIsSecure() {
			return isSecure;
		}

		/**
		 * Gets the data to be sent over the wire.
		 *
		 * @return the data
		 */
		public byte[] getData() {
			return data;
		}
	}

	/**
	 * The wire action.
	 */
	private enum WireAction {
		Connect,
		Disconnect,
		Send
	}

}
