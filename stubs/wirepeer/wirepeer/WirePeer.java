/*
 * STAND-IN for the socket end of the MindLink chat server (see README, "Stand-ins"). The server
 * can't be had here; this peer speaks the framing the app's WireProtocol implies: a 4-byte packet
 * ID, a 4-byte length, then a gzip-compressed UTF-8 payload. ID 0 is a keep-alive (the app sends it
 * with a zero length and reads it as the ID alone); a zero length acknowledges the packet with that
 * ID. The peer acknowledges every data packet, sends its text back as a data packet of its own, and
 * answers a keep-alive with a keep-alive.
 *
 * Run by itself: java -cp target/test-classes wirepeer.WirePeer <port>
 */
package wirepeer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class WirePeer implements Closeable {

    private final ServerSocket server;

    private final AtomicInteger closedConnections = new AtomicInteger();

    /**
     * Listens on 127.0.0.1 at the given port (0 for any free one) and serves each connection on a
     * thread of its own.
     */
    public WirePeer(int port) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!this.server.isClosed()) {
                try {
                    Socket client = this.server.accept();
                    Thread connection = new Thread(() -> this.serve(client), "wire-peer-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "wire-peer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return this.server.getLocalPort();
    }

    /** The number of connections the app has closed. */
    public int getClosedConnections() {
        return this.closedConnections.get();
    }

    private void serve(Socket client) {
        try (Socket socket = client;
             DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            int nextPacketId = 1;
            while (true) {
                int packetId = in.readInt();
                int length = in.readInt();
                if (packetId == 0) {
                    out.writeInt(0);
                } else if (length > 0) {
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    byte[] answer = compress(decompress(payload));
                    out.writeInt(packetId);
                    out.writeInt(0);
                    out.writeInt(nextPacketId++);
                    out.writeInt(answer.length);
                    out.write(answer);
                }
                // A zero length with a non-zero ID acknowledges one of this peer's packets.
                out.flush();
            }
        } catch (EOFException closedByApp) {
            this.closedConnections.incrementAndGet();
        } catch (IOException failed) {
            System.err.println("wire peer: " + failed);
        }
    }

    private static byte[] decompress(byte[] payload) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(payload))) {
            return in.readAllBytes();
        }
    }

    private static byte[] compress(byte[] text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text);
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() throws IOException {
        this.server.close();
    }

    public static void main(String[] args) throws Exception {
        WirePeer peer = new WirePeer(Integer.parseInt(args[0]));
        System.out.println("wire peer listening on 127.0.0.1:" + peer.getPort());
        Thread.currentThread().join();
    }
}
