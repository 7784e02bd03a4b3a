package monitor.gdb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.locks.ReentrantLock;

import monitor.Logger;
import monitor.Util;

/**
 * Client for the GDB remote serial protocol over TCP. Commands are framed as $body#checksum. The
 * lock allows one command at a time, and tryLock makes a second caller fail with
 * ConnectionBusyException instead of blocking.
 */
public class GDBConnection
{
    public static final int DEFAULT_TCP_PORT_NUMBER = 2399;

    // The GDB socket and I/O streams
    private Socket gdbSocket = null;
    private PrintWriter gdbOut;
    private BufferedReader gdbIn;

    /**
     * Held for the whole send/ACK/reply exchange of one command; isBusy reports it.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Constructs a new, unassociated GDBConnection object. To connect to the
     * GDB server, call either connect() or connect(String, int).
     */
    public GDBConnection() {}

    /**
     * This method attempts to establish a socket connection on the local host
     * (IP address 127.0.0.1) with the default port number.
     *
     * @return  true if the connection was successful, and false if the
     *          connection failed.
     */
    public boolean connect() {
        // A null host makes Socket connect to the loopback address.
        return connect(null, DEFAULT_TCP_PORT_NUMBER);
    }

    /**
     * This method attempts to establish a socket connection with a specific host
     * and port.
     *
     * @param hostName  the host for which to establish a connection
     * @param tcpPortNum  the TCP port number for the connection
     *
     * @return  true if the connection was successful, and false if the
     *          connection failed.
     */
    public boolean connect(String hostName, int tcpPortNum) {
        // Is the GDB socket already connected?
        if (isConnected()) {
            // Yes, fail
            return false;
        }

        // Create the socket
        try {
            gdbSocket = new Socket(hostName, tcpPortNum);

            // Create input/output streams
            gdbOut = new PrintWriter(gdbSocket.getOutputStream());
            gdbIn = new BufferedReader(new InputStreamReader(
                    gdbSocket.getInputStream()));
        }
        // Couldn't connect to the specified host
        catch (UnknownHostException e) {
            Logger.error("ERROR: Unknown host '" + hostName + "'. (" + e + ")");
            // Cleared so that isConnected stays false after a failed attempt.
            gdbSocket = null;
            return false;
        }
        // Unable to connect to the GDB server at the port
        catch (IOException e) {
            Logger.error("ERROR: Error creating socket (" + hostName + ":" +
                tcpPortNum + "). (" + e + ")");
            gdbSocket = null;
            return false;
        }

        Logger.info("Connection established to GDB server at " +
            (hostName == null ? "localhost" : hostName) + ":" + tcpPortNum);

        // Return successfully
        return true;
    }

    /**
     * Disconnects the debugger from the GDB server.
     */
    public void disconnect() {
        if (isConnected()) {
            try {
                // Attempt to stop the processor if running
                if (isBusy()) {
                    // A held lock means some command is still waiting for a reply. Ctrl-C goes
                    // outside the lock, so it can reach the target meanwhile.
                    sendCtrlC();
                }
                // Detach from the GDB debugger and close all socket I/O streams. While another
                // command holds the lock there is no detach; closing the socket first ends that
                // command's read, which the reader's close would otherwise wait for.
                try {
                    sendCommand("D", false, false);
                }
                catch (ConnectionBusyException e) {
                }
                gdbSocket.close();
                gdbIn.close();
                gdbOut.close();
            }
            catch (Exception e) {
            }
            Logger.info("GDB server connection terminated.");
        }
        // Cleared even if closing failed, so connect can be called again.
        gdbSocket = null;
    }

    /**
     * This method determines if the GDB connection is established with the
     * GDB server.
     * 
     * @return  true if a GDB connection is established
     */
    public boolean isConnected() {
        return gdbSocket != null;
    }

    /**
     * This method determines if the GDB connection is currently busy processing
     * a command.
     *
     * @return a boolean stating whether or not the GDB connection is busy
     */
    public boolean isBusy() {
        // Reports whether any thread holds the command lock, not whether the target is running.
        return lock.isLocked();
    }

    /**
     * Sends a CTRL-C character to the GDB server in order to pause the processor.
     * A stop response packet will be returned when the processor halts from
     * GDB.
     */
    public void sendCtrlC() {
        // Write the byte and flush the buffer
        gdbOut.print((char) 0x03);
        // The byte is sent raw, without packet framing or the lock. PrintWriter buffers, so the
        // flush is what actually sends it.
        gdbOut.flush();
    }

    /**
     * This method sends a command to the GDB server and waits for a response
     * from the server before returning.
     *
     * @param command the GDB command to send to the server
     *
     * @return  the response sent from the GDB server
     *
     * @throws ConnectionBusyException if the connection is busy
     *
     * @see #sendCommand(String, boolean, boolean)
     */
    public String sendCommand(String command) throws ConnectionBusyException {
        return sendCommand(command, true, true);
    }

    /**
     * This method sends a command to the GDB server.
     *
     * @param command the GDB command to send to the server
     * @param checkAck a boolean stating whether the GDB server's ACK response
     *                 should be verified
     * @param waitResponse a boolean stating whether this method should wait
     *                     for a response from the GDB server
     *
     * @return  the response sent from the GDB server, or a "+" string if no
     *          response was waited for, or null if the ACK response was not
     *          received and checkAck was true
     *
     * @throws ConnectionBusyException if the connection is busy
     */
    public String sendCommand(String command, boolean checkAck,
            boolean waitResponse) throws ConnectionBusyException {
        // Try to acquire an exclusive lock on the GDB connection
        if (lock.tryLock()) {
            try {
                // Calculate the checksum of the command
                int checksum = computeChecksum(command);

                // Append a start character, end character, and the checksum.
                String packet = "$" + command + "#" + Util.intToHex(checksum, 2);

                // Send the packet. Upon failure, resend the same packet up to
                // 2 times.
                int resend = 0;
                // At most three transmissions, the first plus two resends after any ACK byte other
                // than '+'. Without checkAck the loop returns on its first pass.
                while (resend < 3) {
                    // Send the packet
                    gdbOut.print(packet);
                    gdbOut.flush();
                    // computeChecksum("g") is 0x67, so the packet for "g" is "$g#67".
                    Logger.GDBCommand(packet + (resend == 0 ? "" :
                        " (attempt #" + (resend + 1) + ")"));

                    // Check the ACK response from GDB if flagged
                    if (checkAck) {
                        try {
                            // End of stream gives -1, which is not '+', so it counts as a failed
                            // attempt.
                            int ch = gdbIn.read();

                            // Were we successful?
                            if ((char) ch == '+') {
                                // Yes, now wait for reply if flagged
                                if (waitResponse) {
                                    return receiveResponse();
                                }
                                else {
                                    return "+";
                                }
                            }
                            else {
                                // No, increase the resend counter and retry
                                resend++;
                            }
                        }
                        catch (IOException e) {
                            // I/O errors return null at once without retrying; finally still
                            // releases the lock.
                            Logger.error("ERROR: Error reading response from GDB. (" + e + ")");
                            return null;
                        }
                    }
                    // Don't check the ACK response. Just return the response if
                    // flagged, or "+" if not.
                    else {
                        if (waitResponse) {
                            return receiveResponse();
                        }
                        else {
                            return "+";
                        }
                    }
                }

                // We have failed. Return null to indicate error
                return null;
            }
            finally {
                // Release the exclusive lock on the GDB connection
                lock.unlock();
            }
        }
        else {
            // The connection is currently in use - return an error
            throw new ConnectionBusyException();
        }
    }

    /**
     * This method receives data from the GDB server through the socket
     * connection and into an input stream. The data is then parsed, the
     * packet's checksum is verified, and the body of the response is returned.
     *
     * @return the packet's response if the packet's format is correct and the
     *         checksum matches, or null if any errors occur receiving the
     *         response
     */
    private String receiveResponse() {
        // Up to three attempts. A wrong start byte, a truncated body or a checksum mismatch sends
        // '-' and reads the next packet.
        int retry = 0;
        while (retry < 3)
        {
            try {
                // First, Wait until we receive the start character
                int ch = gdbIn.read();
                // Any stray byte, including a late '+', uses up one of the three attempts.
                if ((char) ch != '$') {
                    // This is an unknown packet. Send a NACK response and keep trying
                    gdbOut.print('-');
                    gdbOut.flush();
                    retry++;
                    continue;
                }

                // Read the body of the packet until we hit the end character
                String response = "";
                // The body is returned exactly as received; nothing after '#' belongs to it.
                while ((ch = gdbIn.read()) != -1 && (char) ch != '#') {
                    response = response + (char) ch;
                }

                // Reached end of stream before end character - invalid packet
                if (ch == -1) {
                    gdbOut.print('-');
                    gdbOut.flush();
                    retry++;
                    continue;
                }

                // Grab the 2-digit checksum from the packet and convert it to
                // an integer for comparison
                String checksumStr = "" + (char) gdbIn.read() + (char) gdbIn.read();
                int checksum = Util.hexToInt(checksumStr);

                // Verify the integrity of the packet by comparing the calc.
                // checksum to the packet's checksum. If different, send a NACK
                // response and keep trying
                if (computeChecksum(response) != checksum) {
                    gdbOut.print('-');
                    gdbOut.flush();
                    retry++;
                    continue;
                }

                // We have a valid packet. Return the response
                Logger.GDBResponse(response);
                return response;
            }
            catch (IOException e) {
                Logger.error("ERROR: Error reading response from GDB. (" + e + ")");
                return null;
            }
        }
        // We have made 3 unsuccessful attempts. Fail.
        return null;
    }

    /**
     * Computes and returns the 8-bit unsigned byte sum of the bytes in the
     * provided data, as required by GDB protocol.
     *
     * @return The 8-bit unsigned byte sum of the bytes in the provided data
     *         for use as a GDB packet checksum.
     */
    private int computeChecksum(String data) {
        // Start with a sum of zero
        int sum = 0;

        // Sum every character in the string
        for (int i = 0; i < data.length(); i++) {
            // Chars are summed as UTF-16 code units and only the low 8 bits are kept. For "OK",
            // 0x4f + 0x4b = 0x9a.
            sum += data.charAt(i);
        }

        // Return the sum truncated to 8 bits
        return sum & 0x000000FF;
    }
}
