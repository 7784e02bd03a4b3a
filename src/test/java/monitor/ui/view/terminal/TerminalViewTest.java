package monitor.ui.view.terminal;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.lang.reflect.Field;

import javax.swing.text.Document;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.terminal.Terminal;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Feeds the output of a process through {@link Terminal}'s parser into a
 * {@link TerminalView} and checks the resulting document text.
 */
public class TerminalViewTest {

	@BeforeClass
	public static void setUpGlobals() {
		// TerminalView registers itself as a session listener on the shared GDB.
		if (Globals.gGdb == null)
			Globals.gGdb = new GDB();
	}

	@Test(timeout = 30000)
	public void plainTextWithLineFeeds() throws Exception {
		assertEquals("Hello\nWorld\n", run("Hello\\nWorld\\n"));
	}

	@Test(timeout = 30000)
	public void eraseScreenClearsTextAndHomesCursor() throws Exception {
		assertEquals("new", run("junk\\nmore\\033[2Jnew"));
	}

	@Test(timeout = 30000)
	public void cursorMoveOverwriteAndEraseToLineEnd() throws Exception {
		// Row 0 col 2: "XY" overwrites "cd"; ESC[K drops "ef"; "!" is appended
		// before the row's '\n'. Row 1 col 5 pads "xyz" with two spaces, then
		// "#" is appended at the end of the document.
		assertEquals("abXY!\nxyz  #",
				run("abcdef\\nxyz\\033[0;2fXY\\033[K!\\033[1;5f#"));
		// ESC[row;colH: X overwrites a.
		assertEquals("Xb", run("ab\\033[0;0HX"));
	}

	@Test(timeout = 30000)
	public void sessionClearThenFurtherOutput() throws Exception {
		// A new load clears the session; what comes after starts on an empty screen.
		TerminalView view = new TerminalView();
		run(view, "junk\\nmore");
		view.onGDBSessionClear();
		assertEquals("new", run(view, "new"));
	}

	/**
	 * Runs {@code printf format} as the terminal tool and returns the view's
	 * document text once the terminal has consumed all of its output.
	 */
	private static String run(String printfFormat) throws Exception {
		return run(new TerminalView(), printfFormat);
	}

	/** The same, into the given view. */
	private static String run(TerminalView view, String printfFormat) throws Exception {
		Terminal terminal = new Terminal();
		terminal.addTerminalListener(view);

		// The same set-up as Terminal.launch, which needs the Nios II kit and
		// a system configuration to build its command line.
		Process proc = new ProcessBuilder("printf", printfFormat)
				.redirectErrorStream(true).start();
		BufferedInputStream termIn = new BufferedInputStream(proc.getInputStream());
		Thread readThread = new Thread(terminal, "Terminal.run");
		readThread.setDaemon(true);
		set(terminal, "termProc", proc);
		set(terminal, "termIn", termIn);
		set(terminal, "termOut", proc.getOutputStream());
		set(terminal, "readThread", readThread);
		readThread.start();

		// The reader polls available(), so it never sees EOF: wait until it
		// has taken every byte, then stop it the program's way.
		proc.waitFor();
		while (termIn.available() > 0)
			Thread.sleep(10);
		terminal.stop();

		Document doc = view.terminalText.getDocument();
		return doc.getText(0, doc.getLength());
	}

	private static void set(Object obj, String name, Object value) throws Exception {
		Field field = obj.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(obj, value);
	}

}
