/*
 * Plays a GDB remote server by hand: setUp opens a loopback listener, lets GDBConnection connect,
 * and keeps the accepted socket's streams, so each test reads the packets the connection sends and
 * writes replies byte by byte. sendCommand blocks until a reply comes, so send runs it on a pool
 * thread while the test thread answers.
 */
package monitor.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import monitor.Globals;
import monitor.ui.WindowFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GDBConnection's packet exchange with a server on this machine that the test plays by hand.
 */
public class GDBConnectionTest {

	private ServerSocket listener;
	private Socket server;
	private InputStream fromDebugger;
	private OutputStream toDebugger;
	private GDBConnection conn;

	@Before
	public void connect() throws Exception {
		// Logger's sink
		Globals.gWindowFactory = WindowFactory.getSharedInstance();
		// Port 0 takes any free port; the backlog of 1 lets the connect complete before accept is
		// called.
		listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		conn = new GDBConnection();
		assertTrue(conn.connect(null, listener.getLocalPort()));
		server = listener.accept();
		fromDebugger = server.getInputStream();
		toDebugger = server.getOutputStream();
	}

	@After
	public void close() throws Exception {
		server.close();
		listener.close();
	}

	@Test(timeout = 10000)
	public void aCorruptReplyIsAskedForAgain() throws Exception {
		CompletableFuture<String> reply = send("g");
		// A checksum is the sum of the payload bytes modulo 256 in two hex digits: 'g' is 0x67,
		// and "1234" gives 0x31+0x32+0x33+0x34 = 0xCA, so #00 is wrong.
		assertEquals("$g#67", readPacket());
		toDebugger.write("+$1234#00".getBytes());
		// The debugger's NACK must reach the server, which then sends the packet again.
		assertEquals('-', fromDebugger.read());
		toDebugger.write("$1234#ca".getBytes());
		assertEquals("1234", reply.get());
	}

	@Test(timeout = 10000)
	public void disconnectWhileACommandWaitsClosesTheConnection() throws Exception {
		CompletableFuture<String> reply = send("c");
		assertEquals("$c#63", readPacket());
		toDebugger.write('+');
		toDebugger.flush();
		// isBusy turning true shows sendCommand is now waiting for the reply after the ACK.
		while (!conn.isBusy())
			Thread.sleep(10);
		conn.disconnect();
		// Disconnect sends the single interrupt byte 0x03, then closes the socket, which the
		// server reads as end of stream.
		assertEquals(3, fromDebugger.read());
		assertEquals(-1, fromDebugger.read());
		// The waiting command returns null instead of a reply.
		assertNull(reply.get());
	}

	/** Sends command on another thread, which waits for the reply. */
	private CompletableFuture<String> send(String command) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return conn.sendCommand(command);
			} catch (ConnectionBusyException e) {
				throw new RuntimeException(e);
			}
		});
	}

	private String readPacket() throws Exception {
		StringBuilder packet = new StringBuilder();
		int hash = -1;
		// hash is the position of '#'; reading stops once the two checksum characters after it are
		// in.
		while (hash < 0 || packet.length() < hash + 3) {
			char ch = (char) fromDebugger.read();
			if (ch == '#')
				hash = packet.length();
			packet.append(ch);
		}
		return packet.toString();
	}
}
