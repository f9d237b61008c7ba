/*
 * Runs a background thread that turns queued read requests into reads on a stream connection and
 * passes each result to a listener. Callers queue byte lengths through readDataToLength, which
 * needs setInputStream to have been called first. The thread drains the queue, reads each length
 * in request order and calls onDataRead, or wireDisconnected on failure. The running flag and the
 * queue are shared with callers under the sync lock. stopThread clears the flag, and the thread
 * returns at its next check.
 */
package com.talvator.common.socketconnection;

import com.talvator.common.AbstractStoppableThread;
import com.talvator.common.socketconnection.wireprotocol.IWireListener;
import com.talvator.common.socketconnection.wireprotocol.IWireReader;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wire reader.
 */
public final class WireReader extends AbstractStoppableThread implements IWireReader {

	/**
	 * Wait limit in milliseconds, so an idle thread rechecks running and the queue at least every
	 * 10 seconds.
	 */
	private static int SyncTimeout = 10000;
	private static final Logger Logger = LoggerFactory.getLogger(WireReader.class);

	private boolean running = false;
	private IWireListener listener;
	private IStreamConnection streamConnection;
	private LinkedBlockingDeque<Integer> dataLengthsToBeRead = new LinkedBlockingDeque<Integer>();
	private Object sync = new Object();

	/**
	 * Initializes a new instance of the WireReader class.
	 */
	public WireReader() {
	}

	/**
	 * Starts the thread instance that will treat the requests for reading data from the wire.
	 */
	@Override
	public void start() {
		// Setting running before the thread starts keeps run from returning on its first check.
		synchronized(this.sync) {
			this.running = true;
		}
		super.start();
	}

	/**
	 * Stops the reading from the wire
	 */
	@Override
	public void stopReading() {
		this.stopThread();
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
	 * The task executed by the thread instance to treat the read requests.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				ArrayList<Integer> cacheCollection;
				synchronized(this.sync) {
					if (!this.running) {
						return;
					}

					if (this.dataLengthsToBeRead.isEmpty()) {
						// wait releases sync, so callers can enqueue or stop meanwhile; continue
						// rechecks both afterwards.
						this.sync.wait(SyncTimeout);
						continue;
					}

					cacheCollection = new ArrayList<Integer>();
					// The whole batch is taken under the lock and read outside it, so a slow read
					// never blocks readDataToLength; queued 4 then 100 gives two reads of 4 and
					// 100 bytes.
					this.dataLengthsToBeRead.drainTo(cacheCollection);
				}

				for (int i = 0; i < cacheCollection.size(); i++) {
					this.readData(cacheCollection.get(i));
				}
			}
			catch(InterruptedException exception) {
				Logger.error("Failed to read wire data as the thread was interrupted. See the exception for more details.", exception);
				listener.wireDisconnected(exception.getMessage(), 203);
			}
			catch(Exception exception) {
				Logger.error("Failed to read wire data due to an exception. See the exception for more details.", exception);
				listener.wireDisconnected(exception.getMessage(), 203);
			}
		}
	}

	/**
	 * Reads data to a specified length.
	 *
	 * @param dataLength    The length of the data to be read.
	 */
	private void readData(int dataLength) {
		try {
			// Returns exactly dataLength bytes or throws.
			byte[] data = this.streamConnection.read(dataLength);

			if (this.listener != null) {
				this.listener.onDataRead(data);
			}
		}
		catch (WireDisconnectedException exception) {
			Logger.error("Failed to read connection stream as the wire disconnected. See exception for more details.", exception);
			if (this.listener != null) {
				// A failed read is only reported here; the loop keeps serving later requests.
				this.listener.wireDisconnected(exception.getMessage(), exception.getErrorCode());
			}
		}
	}

	@Override
	public void setListener(IWireListener listener) {
		this.listener = listener;
	}

	@Override
	public void setInputStream(IStreamConnection streamConnection) throws IllegalStateException {
		// Only one stream connection can be set per reader.
		if (this.streamConnection != null) {
			throw new IllegalStateException("Cannot set stream connection as a stream connection has already been set.");
		}

		this.streamConnection = streamConnection;
	}

	@Override
	public void readDataToLength(int length) throws IllegalStateException {
		if (this.streamConnection == null) {
			throw new IllegalStateException("Cannot read data as a stream connection has not been set.");
		}

		synchronized(this.sync) {
			this.dataLengthsToBeRead.add(length);
			this.sync.notify();
		}
	}

}
