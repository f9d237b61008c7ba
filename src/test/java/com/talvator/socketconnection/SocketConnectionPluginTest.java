/*
 * Drives the socket plugin through AppHarness against a WirePeer on a loopback port and checks the
 * events the plugin reports. Each test gets a fresh peer and app. The events callback is opened
 * once in setup, and every nextEvent call takes the next message from that one kept callback, so
 * the tests must consume events in exactly the order the plugin emits them. connect creates a
 * socket and waits for its two start-up state changes before any data is sent.
 */
package com.talvator.socketconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvator.AppHarness;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wirepeer.WirePeer;

/** SocketConnectionPlugin over TCP on 127.0.0.1 against the server stand-in in stubs/wirepeer. */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionPluginTest {

    /**
     * Acknowledges each data packet, sends the text back as its own packet, answers keep-alives
     * and counts connections the app closes.
     */
    private WirePeer peer;
    private AppHarness app;
    /**
     * Callback ID of the long-lived getNextEvent call, through which every plugin event in these
     * tests arrives.
     */
    private String events;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port, so runs don't collide; getPort reads the chosen one
        // back.
        this.peer = new WirePeer(0);
        // Runs before start so the new app sees no process state left by an earlier test.
        AppHarness.resetProcessState();
        this.app = AppHarness.start();
        // Opened before any other call so no event emitted by create or start is missed.
        this.events = this.app.exec("SocketConnectionPlugin", "getNextEvent", "[]");
    }

    @After
    public void stop() throws Exception {
        this.app.close();
        this.peer.close();
    }

    private AppHarness.Message call(String action, String args) {
        return this.app.call("SocketConnectionPlugin", action, args);
    }

    /**
     * Each event must keep the callback open; the event's JSON is the assertion message, so a
     * wrong type shows the whole event.
     */
    private JSONObject nextEvent(String type) throws Exception {
        AppHarness.Message message = this.app.result(this.events);
        assertTrue(message.keepCallback);
        JSONObject event = message.json();
        assertEquals(event.toString(), type, event.getString("eventType"));
        return event;
    }

    /**
     * Consumes exactly one stateChanged event and checks both its old and new state numbers.
     */
    private void assertStateChange(int from, int to) throws Exception {
        JSONObject event = this.nextEvent("stateChanged");
        assertEquals(from, event.getInt("oldState"));
        assertEquals(to, event.getInt("newState"));
    }

    /**
     * The start arguments are the ID, host, port and a false flag; this returns only after the
     * transitions 0 to 1 and then 1 to 2 have both been seen.
     */
    private String connect() throws Exception {
        String id = this.call("create", "[]").text();
        assertTrue(this.call("start", "[\"" + id + "\", \"127.0.0.1\", " + this.peer.getPort() + ", false]").ok);
        this.assertStateChange(0, 1);
        this.assertStateChange(1, 2);
        return id;
    }

    @Test
    public void sendsReceivesAcknowledgesKeepsAliveAndDisposes() throws Exception {
        String id = this.connect();

        // The é checks that non-ASCII text survives the UTF-8 and gzip round trip through the
        // peer.
        assertTrue(this.call("queueData", "[\"" + id + "\", \"héllo wire\"]").ok);
        // dataSent comes first because the peer writes its acknowledgement before its own data
        // packet.
        assertEquals(id, this.nextEvent("dataSent").getString("socketId"));
        JSONObject received = this.nextEvent("dataReceived");
        assertEquals("héllo wire", received.getString("data"));
        // The peer numbers its packets from 1 on each connection, so the first reply carries
        // dataId 1.
        assertEquals(1, received.getInt("dataId"));
        // The peer reads this zero-length frame with a non-zero ID and writes nothing back, so no
        // event follows.
        assertTrue(this.call("queueAcknowledgement", "[\"" + id + "\", 1]").ok);

        assertTrue(this.call("queueKeepAlive", "[\"" + id + "\"]").ok);
        // The peer answers a keep-alive frame with a bare ID 0.
        this.nextEvent("keepAliveReceived");

        // Packet IDs go on in order: the second send is acknowledged too.
        assertTrue(this.call("queueData", "[\"" + id + "\", \"again\"]").ok);
        this.nextEvent("dataSent");
        assertEquals(2, this.nextEvent("dataReceived").getInt("dataId"));

        // A payload that takes more than one growth of the read buffer arrives whole.
        StringBuilder large = new StringBuilder();
        // A fixed seed makes the 40000 letters the same on every run, and letters a to z need no
        // escaping inside the JSON array.
        Random random = new Random(7);
        while (large.length() < 40000) {
            large.append((char) ('a' + random.nextInt(26)));
        }
        assertTrue(this.call("queueData", "[\"" + id + "\", \"" + large + "\"]").ok);
        this.nextEvent("dataSent");
        assertEquals(large.toString(), this.nextEvent("dataReceived").getString("data"));

        assertTrue(this.call("dispose", "[\"" + id + "\"]").ok);
        // The close reaches the peer asynchronously, so poll its closed count for up to five
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        while (this.peer.getClosedConnections() == 0 && System.currentTimeMillis() < end) {
            AppHarness.sleep(10);
        }
        assertEquals(1, this.peer.getClosedConnections());
        // Once disposed, the ID gives -24, the same code the other test gets for an ID never
        // created.
        assertEquals(-24, this.call("queueData", "[\"" + id + "\", \"late\"]").json().getInt("errorCode"));
    }

    @Test
    public void reportsUnknownIdsUnconnectedSendsRefusedConnectionsAndMissingArguments() throws Exception {
        // An ID that create never returned.
        assertEquals(-24, this.call("queueKeepAlive", "[\"no-such-id\"]").json().getInt("errorCode"));

        String id = this.call("create", "[]").text();
        // Created but never started.
        AppHarness.Message notConnected = this.call("queueData", "[\"" + id + "\", \"x\"]");
        assertFalse(notConnected.ok);
        assertEquals(-26, notConnected.json().getInt("errorCode"));
        assertEquals("Cannot send data as the wire is not connected.", notConnected.json().getString("errorMessage"));

        int closedPort;
        // The port is bound and then released when the try ends, so nothing listens on it and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // start still reports ok; the refusal arrives later as an event.
        assertTrue(this.call("start", "[\"" + id + "\", \"127.0.0.1\", " + closedPort + ", false]").ok);
        this.assertStateChange(0, 1);
        // The failed connection goes from state 1 to 3 without passing 2, carrying code 107 and a
        // non-empty message.
        JSONObject disconnected = this.nextEvent("stateChanged");
        assertEquals(3, disconnected.getInt("newState"));
        assertEquals(107, disconnected.getInt("errorCode"));
        assertTrue(disconnected.getString("errorMessage").length() > 0);

        // start with only the ID, lacking host and port, gives -26.
        assertEquals(-26, this.call("start", "[\"" + id + "\"]").json().getInt("errorCode"));
        // Disposing a socket that never connected still succeeds.
        assertTrue(this.call("dispose", "[\"" + id + "\"]").ok);
    }
}
