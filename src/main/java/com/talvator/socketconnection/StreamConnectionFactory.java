package com.talvator.socketconnection;

import com.talvator.common.socketconnection.IStreamConnection;
import com.talvator.common.socketconnection.IStreamConnectionFactory;
import com.talvator.common.socketconnection.StreamConnection;
import com.talvator.common.socketconnection.WireDisconnectedException;

/** Creates stream connections. */
public class StreamConnectionFactory implements IStreamConnectionFactory {

  /**
   * Gets a stream connection.
   * @param host The host.
   * @param port The port.
   * @param secure Whether TLS security should be used.
   * @return The stream connection.
   * @throws WireDisconnectedException Thrown if the connection fails.
   */
  @Override
  public IStreamConnection getStreamConnection(String host, int port, boolean secure)
      throws WireDisconnectedException {
    // Every call builds a new connection. WireDisconnectedException can only come from the
    // StreamConnection constructor, since nothing else here throws.
    return new StreamConnection(host, port, secure);
  }
}
