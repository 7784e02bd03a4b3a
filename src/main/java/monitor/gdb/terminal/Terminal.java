package monitor.gdb.terminal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDBConnection;
import monitor.gdb.event.TerminalListener;

/**
 * <p>
 * Invokes the {@code nios-monitor-terminal} tool to communicate with a target
 * system's terminal I/O device. The output of the tool is translated into
 * {@link Command Commands}.
 * </p>
 */
public class Terminal implements Runnable {

	// -----------------------------------------------------------------------
	// Private data
	// -----------------------------------------------------------------------

	/**
	 * Data input stream associated with the terminal process.
	 */
	private BufferedInputStream termIn;

	/**
	 * Data output stream associated with the terminal process.
	 */
	private OutputStream termOut;

	/**
	 * True tells the run method to stop running.
	 */
	private volatile boolean stop = false;

	/**
	 * Thread that parses the terminal output.
	 */
	private Thread readThread;

	/**
	 * The {@code Process} that runs nios-monitor-terminal.
	 */
	private Process termProc;

	/**
	 * Set of {@link TerminalListener}s that are interested in receiving events.
	 */
	private Vector<TerminalListener> terminalListeners =
			new Vector<TerminalListener>();

	/**
	 * True while we're accumulating data into the escapeSeq buffer.
	 */
	private boolean inEscapeSeq;

	/**
	 * Buffer that accumulates escape sequences and checks them for valid
	 * {@link Command}s.
	 */
	private StringBuilder escapeSeq;

	/**
	 * Matcher object mainly used to store capture groups from matched escape
	 * sequences.
	 */
	private Matcher escapeSeqMatcher;

	// -----------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------

	/**
	 * Adds a {@link TerminalListener} to the set of listeners that are
	 * interested in receiving events.
	 * 
	 * @param listener
	 *            {@link TerminalListener} to be added
	 */
	public void addTerminalListener(TerminalListener listener) {
		// Listener add, remove and the dispatch loops all lock this list. An add or remove from
		// another thread therefore never interleaves with an iteration running on the read thread.
		synchronized (terminalListeners) {
			terminalListeners.add(listener);
		}
	}

	/**
	 * Removes a {@link TerminalListener} from the set of listeners that are
	 * interested in receiving events.
	 * 
	 * @param listener
	 *            {@link TerminalListener} to be removed
	 */
	public boolean removeTerminalListener(TerminalListener listener) {
		synchronized (terminalListeners) {
			return terminalListeners.remove(listener);
		}
	}

	/**
	 * Sends text to the terminal device.
	 * 
	 * @param text
	 *            - text string to send
	 */
	public void sendText(String text) {
		if (termOut != null) {
			try {
				// OutputStream.write(int) keeps only the low 8 bits, so each char goes out as one
				// byte. Characters above 0xFF are truncated.
				for (int i = 0; i < text.length(); i++)
					termOut.write(text.charAt(i));
				termOut.flush();
			} catch (IOException e) {
				Logger.error("ERROR: Could not write text to terminal. (" + e
						+ ")");
			}
		}
	}

	/**
	 * Starts the {@code nios-monitor-terminal} tool.
	 * 
	 * @param gdbConn
	 *            {@link GDBConnection} to use when flushing out any characters
	 *            that might be in an uninitialized FIFO buffer.
	 * @param cable
	 *            Name of cable to pass as an argument to
	 *            {@code nios-monitor-terminal}.
	 */
	public void launch(GDBConnection gdbConn, String cable) {
		try {
			// A non-Nios2 architecture fails this cast. The catch below only logs it, and no
			// terminal is started.
			Nios2 nios2 = (Nios2) Globals.gArch;

			// Only launch if a terminal device exists.
			if (nios2.getSystemConfig().getTerminalDevice() != null) {

				// Compose the command to spawn the terminal tool and start it.
				termProc =
						nios2.executeCommand(
								Terminal.composeTerminalExecCommand(cable))
								.start();
				termIn =
						new BufferedInputStream(termProc.getInputStream());
				termOut = termProc.getOutputStream();
				// Reset before the thread starts, so a flag left true by an earlier stop() does
				// not end the new thread at once.
				stop = false;

				// Start a daemon thread to handle the output from the terminal.
				readThread = new Thread(this, "Terminal.run");
				// Daemon, so a read thread still polling cannot keep the JVM alive.
				readThread.setDaemon(true);
				readThread.start();

				// Read any characters that might be waiting in the terminal
				// JTAG UART FIFO. This is called after readThread is set up.
				_clearAllCharacters(gdbConn, nios2);
			}
		} catch (Exception e) {
			Logger.error("ERROR: Error running nios2-terminal.exe. (" + e + ")");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			int ch;

			inEscapeSeq = false;
			escapeSeq = new StringBuilder();

			// Reads never block. available() is polled with 1 ms sleeps, so a stop request is seen
			// within about a millisecond even when the tool prints nothing.
			while (!stop) {

				// Poll if no more data is available until we have more data or
				// stop is set true.
				for (;;) {
					try {
						if (termIn.available() >= 1)
							break;
						if (stop)
							break;
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
				if (stop)
					break;
				// At least one byte is known to be available here, so this read does not wait.
				ch = termIn.read();

				// Make sure we have a valid character...if the EOF is reached
				// we stop the thread.
				if (ch == -1) {
					Logger.warning("WARNING: EOF reached in terminal input stream.");
					break;
				}

				// If in an escape sequence, collect all characters until a
				// Command is exposed. At that point we convert it to a Command
				// object and pass it to the listeners. Otherwise we pass each
				// character to the listeners.
				if (inEscapeSeq) {
					// The ESC byte itself is never stored. The buffer holds only the characters
					// after it.
					escapeSeq.append((char) ch);

					// Matching reruns on the whole buffer after every character. PARTIAL_MATCH
					// means the buffer is still a prefix of some sequence.
					int match = matchEscapeSeq();
					if (match == PARTIAL_MATCH)
						continue;

					if (match == NO_MATCH) {

						// Dump all characters to the string parser since these
						// don't appear to be a valid command.
						for (int i = 0; i < escapeSeq.length(); i++)
							onTerminalChar(escapeSeq.charAt(i));
						// The character that broke the match is forwarded with the rest. An ESC
						// arriving here is forwarded as a plain character and does not start a new
						// sequence.
						inEscapeSeq = false;
						continue;
					}

					// A known escape sequence was matched, so pass it on as a
					// Command.
					CommandInfo ci = COMMAND_INFO[match];
					// The varargs constructor turns no indices into an empty array. Commands
					// without parameters therefore get a zero-length array here, not null.
					String[] params = null;
					if (ci.paramIndex != null) {
						params = new String[ci.paramIndex.length];
						for (int p = 0; p < params.length; p++)
							params[p] = escapeSeqMatcher.group(ci.paramIndex[p]);
					}
					onTerminalCommand(new Command(ci.type, params));

					inEscapeSeq = false;
				} else {

					// Look for escape character. Otherwise pass it to the
					// string parser.
					if (ch == 0x1B) {
						inEscapeSeq = true;
						// A new sequence starts with an empty buffer whatever was collected
						// before.
						escapeSeq.delete(0, escapeSeq.length());
					} else
						onTerminalChar((char) ch);
				}
			}
		} catch (IOException e) {
			// An I/O error after stop() was requested is expected and not reported.
			if (!stop) {
				Logger.error("ERROR: I/O exception while reading from Nios II terminal. ("
						+ e + ")");
			}
		}
	}

	/**
	 * Stops the terminal.
	 */
	public void stop() {
		// termOut is set only once the tool process has started. Without it there is nothing to
		// stop.
		if (termOut != null) {

			// Send a Ctrl+C to the terminal.
			stop = true;
			try {
				// 3 is Ctrl+C. The stop flag is set first, so the poll loop exits whether or not
				// the tool reacts to it.
				termOut.write(3);
				termOut.flush();
			} catch (IOException e) {
			}

			// Wait for the read thread to terminate.
			while (readThread.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			try {
				// Closed only after the read thread has ended, so the reader never touches a
				// closed stream.
				termIn.close();
				termOut.close();
			} catch (IOException e) {
			}
			termProc.destroy();
		}
	}

	// -----------------------------------------------------------------------
	// Private methods
	// -----------------------------------------------------------------------

	/**
	 * Forwards a character to all {@link TerminalListener}s.
	 * 
	 * @param ch
	 *            character to forward
	 */
	private void onTerminalChar(char ch) {
		synchronized (terminalListeners) {
			Iterator<TerminalListener> iter = terminalListeners.iterator();
			while (iter.hasNext())
				iter.next().onTerminalChar(ch);
		}
	}

	/**
	 * Forwards a {@link Command} to all {@link TerminalListener}s.
	 * 
	 * @param cmd
	 *            command to forward
	 */
	private void onTerminalCommand(Command cmd) {
		synchronized (terminalListeners) {
			Iterator<TerminalListener> iter = terminalListeners.iterator();
			while (iter.hasNext())
				iter.next().onTerminalCommand(cmd);
		}
	}

	/**
	 * Matches the escape sequence data stored in the sequence buffer with one
	 * of the escape sequences supported by the command line debugger. If there
	 * is a match then the offset in the known escape sequence table is
	 * returned, along with the groupings from the applied regex pattern.
	 * 
	 * @return offset in the known escape sequence table, {@link #NO_MATCH} or
	 *         {@link #PARTIAL_MATCH}.
	 */
	private int matchEscapeSeq() {

		String escapeSeq = this.escapeSeq.toString();

		Matcher m;
		CommandInfo ci;
		for (int cmd = 0; cmd < COMMAND_INFO.length; cmd++) {

			// Check if the escape sequence matches each regex one by one.
			ci = Terminal.COMMAND_INFO[cmd];
			m = ci.pattern.matcher(escapeSeq);
			// Every pattern allows an empty tail at each level, so every prefix of a known
			// sequence fully matches. The first matching table entry decides the result, even if
			// it only reports a partial match.
			if (m.matches()) {
				// The last group stays null or empty until the final character arrives. For
				// "(\[(2(J|)|))": "[" leaves group 3 null, "[2" gives "", and "[2J" gives "J",
				// which completes the entry.
				String lastGroup = m.group(m.groupCount());
				if (lastGroup == null || lastGroup.length() == 0)
					return Terminal.PARTIAL_MATCH;

				// Keep the matcher so the captured parameters can be read
				// by the caller.
				escapeSeqMatcher = m;
				return cmd;
			}
		}
		// No pattern accepts the buffer, even as a prefix.
		return Terminal.NO_MATCH;
	}

	/**
	 * Reads any left-over characters stored in the JTAG UART FIFO buffer and
	 * discards them.
	 * 
	 * The upper 16 bits of the JTAG UART data register hold the number of
	 * characters still available, so the data register is read once to get
	 * that count and then read that many more times.
	 */
	private void _clearAllCharacters(GDBConnection gdbConn, Nios2 nios2) {

		// Generate the JTAG UART I/O register addresses.
		PTFFile sysPTF = nios2.getSystemConfig().getSystemPTF();
		String terminalDevice =
				nios2.getSystemConfig().getTerminalDevice();
		String baseAddressStr;
		try {
			baseAddressStr =
					sysPTF.getPropertyAt("SYSTEM\\MODULE " + terminalDevice
							+ "\\SLAVE avalon_jtag_slave"
							+ "\\SYSTEM_BUILDER_INFO\\Base_Address");
		} catch (IllegalArgumentException e) {
			// Without a base address property, nothing is read and leftover characters stay in the
			// FIFO.
			return;
		}
		long baseAddress;
		try {
			// The first two characters are dropped before hex parsing. A shorter or non-hex value
			// ends the method without clearing anything.
			baseAddress = Util.hexToLong(baseAddressStr.substring(2));
		} catch (Exception e) {
			return;
		}
		// The data register sits at offset 0 from the base, written as 8 hex digits.
		String dataAddrStr = Util.longToHex(baseAddress + 0, 8);

		// Retries with no delay or limit for as long as the connection reports busy.
		for (;;) {

			// Read the data register once to see how much data there is, then
			// read the remaining characters. Start over if the connection is
			// busy.
			try {
				// GDB remote "m" packet: read 4 bytes at the address. The reply is hex in target
				// byte order, hence the swap below.
				String dataStr = gdbConn.sendCommand("m" + dataAddrStr + ",4");
				long data = Util.swapEndianess32(Util.hexToLong(dataStr));
				// Bits 31..16 hold the characters still waiting, e.g. 0x00030041 gives 3.
				int charsLeft = (int) ((data >> 16) & 0xFFFFL);
				while (charsLeft > 0) {
					// Each read pops one character, which is discarded.
					gdbConn.sendCommand("m" + dataAddrStr + ",4");
					charsLeft--;
				}
				return;
			} catch (ConnectionBusyException e) {
			}
		}

	}

	/**
	 * Composes the command to launch {@code nios-monitor-terminal.exe}.
	 * 
	 * @param cable
	 *            Name of cable to pass as an argument to
	 *            {@code nios-monitor-terminal}.
	 * @return Composed command.
	 */
	private static String[] composeTerminalExecCommand(String cable) {

		// Builds <NIOS2_ROOTDIR>/bin/monitor/bin/nios-monitor-terminal.exe, with the cable name as
		// the only argument.
		return new String[] {
			Globals.NIOS2_ROOTDIR +
					File.separator + "bin" + File.separator + "monitor" +
					File.separator + "bin" + File.separator
					+ "nios-monitor-terminal.exe",
				cable
		};
	}

	// -----------------------------------------------------------------------
	// Inner data structure definitions
	// -----------------------------------------------------------------------

	/**
	 * Information about each escape sequence that the terminal knows how to
	 * parse into a {@link Command}.
	 */
	private static class CommandInfo {
		/**
		 * Command type.
		 */
		public final Command.Type type;

		/**
		 * Regular expression that matches the command.
		 */
		public final Pattern pattern;

		/**
		 * Index of the expressions to associate with this {@link Command}.
		 * Empty if the regular expression does not contain any parameters.
		 */
		public final int[] paramIndex;

		/**
		 * Constructor. Please refer to the comments above each field in this
		 * class for more detailed information.
		 */
		public CommandInfo(Command.Type type, Pattern pattern, int... paramIndex) {
			this.type = type;
			this.pattern = pattern;
			this.paramIndex = paramIndex;
		}
	}

	/**
	 * Both are negative so they can never collide with a table index, which is always 0 or more.
	 */
	private static final int NO_MATCH = -2;
	private static final int PARTIAL_MATCH = -1;

	/**
	 * The table below defines the escape sequences which we know how to parse.
	 * As we get the characters in the escape sequence, we just match the set of
	 * regular expressions until we find one that matches. If we get a partial
	 * match, we keep scanning, else we simply return whatever we have.
	 */
	private static final CommandInfo[] COMMAND_INFO = {
	// Erase screen
			new CommandInfo(Command.Type.ERASE_SCREEN, Pattern.compile("(\\[(2(J|)|))")),

			// AutoWrapModeOn = ESC[7h
			new CommandInfo(Command.Type.ENABLE_LINE_WRAP, Pattern.compile("(\\[(7(h|)|))")),

			// AutoWrapModeOf = ESC[7l
			new CommandInfo(Command.Type.DISABLE_LINE_WRAP, Pattern.compile("(\\[(7(l|)|))")),

			// CursorUpXXX = ESC[XXA
			new CommandInfo(Command.Type.CURSOR_UP, Pattern.compile("(\\[((\\d*|)(A|)|))"), 3),

			// CursorDownXXX = ESC[XXB
			new CommandInfo(Command.Type.CURSOR_DOWN, Pattern.compile("(\\[((\\d*|)(B|)|))"), 3),

			// CursorRightXXX = ESC[XXC
			new CommandInfo(Command.Type.CURSOR_RIGHT, Pattern.compile("(\\[((\\d*|)(C|)|))"), 3),

			// CursorLeftXXX = ESC[XXD
			new CommandInfo(Command.Type.CURSOR_LEFT, Pattern.compile("(\\[((\\d*|)(D|)|))"), 3),

			// CursorPositionXXX = ESC[XX;XXf
			new CommandInfo(Command.Type.CURSOR_POSITION, Pattern.compile("(\\[((\\d+)(;((\\d+)(f|)|)|)|))"),
					3,
					6),

			// CursorHome
			new CommandInfo(Command.Type.CURSOR_HOME, Pattern.compile("(\\[((\\d+)(;((\\d+)(H|)|)|)|))"),
					3,
					6),

			// CursorHome variant
			new CommandInfo(Command.Type.CURSOR_HOME, Pattern.compile("(\\[(H|))")),

			// SaveCursorPos = ESC[s
			new CommandInfo(Command.Type.SAVE_CURSOR_POS, Pattern.compile("(\\[(s|))")),

			// UnsaveCusrorPos = ESC[u
			new CommandInfo(Command.Type.UNSAVE_CURSOR_POS, Pattern.compile("(\\[(u|))")),

			// SaveCursorPos = ESC[7
			new CommandInfo(Command.Type.SAVE_CURSOR_POS, Pattern.compile("(\\[(7|))")),

			// UnsaveCusrorPos = ESC[8
			new CommandInfo(Command.Type.UNSAVE_CURSOR_POS, Pattern.compile("(\\[(8|))")),

			// EraseEndOfLine = ESC[K
			new CommandInfo(Command.Type.ERASE_TO_LINE_END, Pattern.compile("(\\[(K|))")),

			// EraseStartOfLine = ESC[1K
			new CommandInfo(Command.Type.ERASE_TO_LINE_START, Pattern.compile("(\\[(1(K|)|))")),

			// EraseLine = ESC[2K
			new CommandInfo(Command.Type.ERASE_LINE, Pattern.compile("(\\[(2(K|)|))")),

			// EraseDown = ESC[J
			new CommandInfo(Command.Type.ERASE_TO_SCREEN_BOTTOM, Pattern.compile("(\\[(J|))")),

			// EraseUp = ESC[1J
			new CommandInfo(Command.Type.ERASE_TO_SCREEN_TOP, Pattern.compile("(\\[(1(J|)|))")),

			// QueryPosition = ESC[6n
			new CommandInfo(Command.Type.QUERY_CURSOR_POSITION,
					Pattern.compile("(\\[(6(n|)|))")),
	};

}
