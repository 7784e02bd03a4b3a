/*
 * Runs the debugger's session operations end to end: one static GDB, configured once in
 * setUpClass, is launched before each test and disconnected and cleared after it. Steps and
 * continues end on another thread, so each launch adds a trace listener that stores the debug
 * trace list and releases a permit in done; step, cont and await block on that permit. The
 * terminal view and breakpoint window are built before any launch so each session joins them, and
 * the UI tests reach controls by walking component trees or through reflection.
 */
package monitor.gdb;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import monitor.Globals;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.gdb.breakpoint.Breakpoints;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.TraceListener;
import monitor.gdb.trace.Block;
import monitor.gdb.trace.SequenceTest;
import monitor.gdb.trace.Trace;
import monitor.misc.NodeLinkedList;
import monitor.ui.BreakpointWindow;
import monitor.ui.MemoryWindow;
import monitor.ui.UIManager;
import monitor.ui.WindowFactory;
import monitor.ui.view.breakpoint.BreakpointSetPanel;
import monitor.ui.view.memory.MemoryFillDialog;
import monitor.ui.view.memory.MemoryView;
import monitor.ui.view.terminal.TerminalView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session jobs through GDB against the board stand-in (stubs/nios2eds) running
 * examples/hello.elf.
 */
public class GDBSessionTest {

	/**
	 * Addresses in the example program that the checks below rely on: the entry, the counting loop
	 * and its store, the break instruction, the echo loop, putc and the counter word the loop
	 * writes.
	 */
	static final long START = 0xC8000000L, COUNT_LOOP = 0xC8000028L, STORE = 0xC800002CL,
			BREAK = 0xC8000044L, ECHO_LOOP = 0xC8000048L, PUTC = 0xC8000094L, COUNTER = 0xC8001000L;
	/**
	 * Register indexes as getRegisterValue takes them: the PC is 0 and rN is N + 1, so 17 is r16,
	 * 28 is sp (r27) and 6 is r5.
	 */
	static final int PC = 0, R16 = 17;

	static GDB gdb;
	static NodeLinkedList<Block> traceList;
	static TerminalView terminalView;
	static Container breakpointWindow;
	/** One permit for each step or continue that ended together with its trace update. */
	static final Semaphore done = new Semaphore(0);

	@BeforeClass
	public static void setUpClass() throws Exception {
		Nios2 nios2 = new Nios2();
		SystemConfig config = new SystemConfig();
		config.setSystemPTF(new PTFFile("examples/system.ptf"));
		config.setCable("QEMU-Nios2");
		config.setTerminalDevice("jtag_uart");
		nios2.setSystemConfig(config);
		Globals.gArch = nios2;
		Globals.gGdb = gdb = new GDB();
		Globals.gWindowFactory = WindowFactory.getSharedInstance();
		Globals.gUIManager = new UIManager();
		// Before any launch, as the main window builds it: it joins each session's terminal.
		terminalView = new TerminalView();
		// Likewise: its tables take each session's breakpoints as it starts.
		breakpointWindow = new BreakpointWindow();
	}

	@Before
	public void launch() {
		// Absolute, as the file chooser gives them.
		gdb.setLaunchParameters(new File("examples/hello.srec").getAbsolutePath(),
				new File("examples/hello.elf").getAbsolutePath(), "QEMU-Nios2");
		assertTrue(gdb.launch());
		// Drops permits left over so await waits for this test's own operation.
		done.drainPermits();
		gdb.addTraceListener(new TraceListener() {
			public void onTraceUpdateStart(Trace trace) {}
			public void onTraceUpdateComplete(Trace newTrace) {
				// Kept static so traceOfAContinueOverTheLoop can describe the latest debug trace
				// after cont.
				traceList = newTrace.getSequence(Trace.SequenceType.DEBUG).getList();
				done.release();
			}
		});
	}

	@After
	public void disconnect() {
		// Runs after every test, failed or not, so the next launch starts from a disconnected GDB.
		gdb.disconnect();
		gdb.clear();
	}

	static void await() throws InterruptedException {
		// Fails after 30 s when no operation ended with a trace update.
		assertTrue("operation did not end", done.tryAcquire(30, TimeUnit.SECONDS));
	}

	static void step() throws InterruptedException {
		gdb.singleStepExec();
		await();
	}

	static void cont() throws InterruptedException {
		gdb.continueExec();
		await();
	}

	@Test
	public void launchLoadsSymbolsAndSource() {
		assertTrue(gdb.isReady());
		assertEquals(START, gdb.getRegisterValue(PC));
		assertEquals("_start", gdb.lookupSymbol(START));
		// The Goto dialog looks symbols up by name.
		assertEquals(PUTC, gdb.lookupAddress("putc"));
		// An unknown name gives -1.
		assertEquals(-1, gdb.lookupAddress("no_such_symbol"));
		assertTrue(String.join("\n", gdb.getSourceCodeLines(START)).contains("orhi sp, zero, 0xc810"));
	}

	@Test
	public void singleStepAndRestart() throws Exception {
		step();
		assertEquals(START + 4, gdb.getRegisterValue(PC));
		// The first instruction, orhi sp, zero, 0xc810, puts 0xc810 in sp's upper 16 bits:
		// 0xC8100000.
		assertEquals(0xC8100000L, gdb.getRegisterValue(28)); // sp
		gdb.restart();
		assertEquals(START, gdb.getRegisterValue(PC));
	}

	@Test
	public void continueToConditionalBreakpoint() throws Exception {
		gdb.addBreakpoint(Breakpoints.Type.INSTRUCTION, COUNT_LOOP);
		// The condition is a string checked at each hit; the stop comes on the round where r16 is
		// 5.
		gdb.getBreakpoint(Breakpoints.Type.INSTRUCTION, COUNT_LOOP).getCondition().setExpressionString("r16 == 5");
		cont();
		assertEquals(COUNT_LOOP, gdb.getRegisterValue(PC));
		assertEquals(5, gdb.getRegisterValue(R16));

		// A condition that does not hold runs on, to the break instruction.
		gdb.getBreakpoint(Breakpoints.Type.INSTRUCTION, COUNT_LOOP).getCondition().setExpressionString("r16 == 99");
		cont();
		// r16 never reaches 99, so the run passes the breakpoint and ends at the break
		// instruction.
		assertEquals(BREAK, gdb.getRegisterValue(PC));
	}

	@Test
	public void stopWhileRunningInTheEchoLoop() throws Exception {
		cont();
		assertEquals(BREAK, gdb.getRegisterValue(PC));
		// Started without await so the target is still running when stopExec comes a second later;
		// the await then takes the stop's permit.
		gdb.continueExec();
		Thread.sleep(1000);
		gdb.stopExec();
		await();
		long pc = gdb.getRegisterValue(PC);
		// The echo loop spans 0x18 bytes, six instructions from C8000048h; the stop may also land
		// in putc or anything above it.
		assertTrue(Long.toHexString(pc), pc >= ECHO_LOOP && pc < ECHO_LOOP + 0x18 || pc >= PUTC);
	}

	@Test
	public void runUntilCondition() throws Exception {
		Expression condition = new Expression();
		condition.setExpressionString("mem32(0xC8001000) == 7");
		gdb.runUntilExec(condition);
		await();
		// The run ends as soon as the counter word holds 7, when r16 holds the same count.
		assertEquals(7, gdb.getContent32(COUNTER));
		assertEquals(7, gdb.getRegisterValue(R16));
	}

	@Test
	public void runUntilEndsWhenTheBoardGoesAway() throws Exception {
		// Runs to the break instruction first, so the run until below starts in the echo loop.
		cont();
		CountDownLatch ended = new CountDownLatch(1);
		// onContinueEnd must still fire when the run ends because the board is gone.
		gdb.addDebugEventListener(new DebugEventListener() {
			public void onSingleStepStart(GDB gdb) {}
			public void onSingleStepEnd(GDB gdb, Registers newRegisters) {}
			public void onContinueStart(GDB gdb) {}
			public void onContinueEnd(GDB gdb, Registers newRegisters, boolean traceEnabled) {
				ended.countDown();
			}
		});
		Expression never = new Expression();
		never.setExpressionString("r16 == 99");
		// Past the break instruction the echo loop polls the UART for ever.
		gdb.runUntilExec(never);
		Thread.sleep(500);
		// Ends each descendant process of this JVM whose command line names the emulator binary,
		// taking the board away under the running session.
		ProcessHandle.current().descendants()
				.filter(p -> p.info().commandLine().orElse("").contains("qemu-system-nios2"))
				.forEach(ProcessHandle::destroy);
		assertTrue("run until did not end", ended.await(30, TimeUnit.SECONDS));
	}

	@Test
	public void writeWatchpointStopsAtTheStore() throws Exception {
		gdb.addBreakpoint(Breakpoints.Type.WRITE, COUNTER);
		cont();
		// A write watchpoint stops after the store has run, so the PC is one instruction past it
		// and the counter already holds 1.
		assertEquals(STORE + 4, gdb.getRegisterValue(PC));
		assertEquals(1, gdb.getContent32(COUNTER));
	}

	@Test
	public void registerAndMemoryWritesReadBack() throws Exception {
		gdb.setRegisterValue(6, 0xCAFEBABEL); // r5
		assertEquals(0xCAFEBABEL, gdb.getRegisterValue(6));

		gdb.setContent32(0xC8002000L, 0x12345678L);
		assertEquals(0x12345678L, gdb.getContent32(0xC8002000L));
		// A 16-bit read at the word's address gives its low half, 0x5678: the low byte lies first.
		assertEquals(0x5678, gdb.getContent16(0xC8002000L));
		// End addresses are exclusive: C8002004h to C800200Ch is 8 bytes, four halfwords.
		gdb.fillContents16(0xC8002004L, 0xC800200CL, 0xBEEF);
		assertArrayEquals(new int[] { 0xBEEF, 0xBEEF, 0xBEEF, 0xBEEF },
				gdb.getContents16(0xC8002004L, 0xC800200CL));
		// C8002010h to C8002014h is 4 bytes, so the word reads 0x5A5A5A5A.
		gdb.fillContents8(0xC8002010L, 0xC8002014L, (short)0x5A);
		assertEquals(0x5A5A5A5AL, gdb.getContent32(0xC8002010L));
	}

	/** The first component of the type inside the container, depth first. */
	static <C extends Component> C find(Container container, Class<C> type) {
		// Tests only descendants, never the container itself.
		for(Component c : container.getComponents()) {
			if(type.isInstance(c))
				return type.cast(c);
			if(c instanceof Container) {
				C found = find((Container)c, type);
				if(found != null)
					return found;
			}
		}
		return null;
	}

	static Object field(Object obj, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, not its superclasses;
		// setAccessible opens private fields.
		Field field = obj.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(obj);
	}

	@Test
	public void memoryFillShowsTheRejectionOfAMisalignedStart() throws Exception {
		// The dialog opens over the memory window, so that is on screen.
		final JFrame frame = new JFrame();
		// The shared factory's memory window, which listens to the session; its listeners are
		// removed in the finally block.
		MemoryWindow memoryWindow = (MemoryWindow)Globals.gWindowFactory.getWindow(MemoryWindow.ID);
		frame.add(memoryWindow);
		frame.pack();
		frame.setVisible(true);
		final MemoryFillDialog fill = new MemoryFillDialog(frame, false);
		// The message box is modal: the fill runs from a later event and the box is closed from here.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					((JTextField)field(fill, "txtStartAddr")).setText("C8002002");
					((JTextField)field(fill, "txtEndAddr")).setText("C800200A");
					((JComboBox<?>)field(fill, "cbFillType")).setSelectedIndex(2); // full words
					((JTextField)field(fill, "txtValue")).setText("1");
					((JButton)field(fill, "btnFill")).doClick();
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		JDialog message = null;
		try {
			// Up to 50 polls 100 ms apart, about 5 s, for a showing dialog that holds a
			// JOptionPane.
			for(int i = 0; i < 50 && message == null; i++) {
				Thread.sleep(100);
				for(Window w : Window.getWindows())
					if(w instanceof JDialog && w.isShowing() && find((JDialog)w, JOptionPane.class) != null)
						message = (JDialog)w;
			}
			assertNotNull("no message shown", message);
			assertEquals("Address value 'C8002002' is not aligned on full-word boundary.",
					find(message, JOptionPane.class).getMessage());
		} finally {
			// The memory window and the dialog stop listening: they would read memory while the
			// later tests run.
			MemoryView memoryView = (MemoryView)memoryWindow.getContentPanel();
			gdb.removeSessionListener(memoryView);
			gdb.removeDebugEventListener(memoryView);
			gdb.removeSessionListener(fill);
			gdb.removeDebugEventListener(fill);
			// A final copy, since message is reassigned in the loop.
			final JDialog shown = message;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					if(shown != null)
						shown.dispose();
					fill.dispose();
					frame.dispose();
				}
			});
		}
	}

	@Test
	public void deleteKeyKeepsABreakpointWhileTheTargetRuns() throws Exception {
		cont();
		assertEquals(BREAK, gdb.getRegisterValue(PC));
		gdb.addBreakpoint(Breakpoints.Type.INSTRUCTION, START);
		// Disabled, it would be removed without asking the running target.
		gdb.setBreakpointEnabled(gdb.getBreakpoint(Breakpoints.Type.INSTRUCTION, START), false);
		// Left running, without await, while the Delete press arrives.
		gdb.continueExec();
		Thread.sleep(1000);
		// The instruction breakpoints come first.
		final JTable table = find(find(breakpointWindow, BreakpointSetPanel.class), JTable.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				table.setRowSelectionInterval(0, 0);
				// Hands the Delete press straight to each key listener of the table instead of
				// posting it to the event queue.
				for(KeyListener l : table.getKeyListeners())
					l.keyPressed(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			}
		});
		assertTrue(gdb.hasBreakpoint(Breakpoints.Type.INSTRUCTION, START));
		// Halts the target and waits for the stop's trace update.
		gdb.stopExec();
		await();
	}

	@Test
	public void watchExpressionAfterAStep() throws Exception {
		gdb.addBreakpoint(Breakpoints.Type.INSTRUCTION, STORE);
		// cont stops at the store and the step runs it, leaving the counter and r16 at 1: 1 * 16 +
		// 1 = 17.
		cont();
		step();
		Expression watch = new Expression();
		watch.setExpressionString("mem32(0xC8001000) * 16 + r16");
		assertEquals(BigInteger.valueOf(17), watch.evaluate());
		// A memory write is seen by the next evaluation.
		gdb.setContent32(COUNTER, 0x2A);
		// With the counter at 0x2A: 42 * 16 + 1 = 673.
		assertEquals(BigInteger.valueOf(0x2A * 16 + 1), watch.evaluate());
	}

	/** Waits up to 10 s for the terminal window's text to end with the given text. */
	static String awaitTerminalText(String end) throws Exception {
		// The terminal's first child is a scroll pane whose view holds the text; its whole
		// document is read each round.
		Document doc = ((JTextComponent)((JScrollPane)terminalView.getComponent(0)).getViewport().getView()).getDocument();
		String text = "";
		// Up to 100 rounds of 100 ms; the failure shows the text seen last.
		for(int i = 0; i < 100 && !text.endsWith(end); i++) {
			Thread.sleep(100);
			text = doc.getText(0, doc.getLength());
		}
		assertTrue(text, text.endsWith(end));
		return text;
	}

	@Test
	public void terminalShowsTheOutputAndTheTargetEchoesTypedText() throws Exception {
		// As a user's first click would find it: the terminal tool has joined the board's UART,
		// which drops what it sends while nobody listens.
		Thread.sleep(1500);
		// Ends at the break instruction, after the greeting and the prompt have been printed.
		cont();
		String text = awaitTerminalText("Type characters, they are echoed:\n");
		assertTrue(text, text.startsWith("Hello, world! This program runs on the board stand-in.\n"));
		// Left running so the echo loop reads the typed character.
		gdb.continueExec();
		// Echo input is off: only the target's echo shows the character.
		terminalView.keyTyped(new KeyEvent(terminalView, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
		awaitTerminalText("echoed:\nx");
		gdb.stopExec();
		await();
	}

	@Test
	public void traceOfAContinueOverTheLoop() throws Exception {
		gdb.addBreakpoint(Breakpoints.Type.INSTRUCTION, 0xC8000040L);
		cont();
		// A block reads start:end with end exclusive and a repeat blockxN, so c8000028:c8000038x10
		// is the block from the counting loop run ten times.
		String trace = SequenceTest.describe(traceList);
		// The call of puts, its return, the loop as a repeat, then the breakpoint stop.
		assertTrue(trace, trace.contains("CONTINUE_COMMAND c8000000:c8000018 c8000060:c8000070 "));
		assertTrue(trace, trace.endsWith(" c8000084:c8000094 c8000018:c8000028 c8000028:c8000038x10 c8000038:c8000040 BREAKPOINT"));
	}

	@Test
	public void disconnectEndsTheServerAndReconnectStartsAgain() throws Exception {
		step();
		gdb.disconnect();
		assertFalse(gdb.isReady());
		// Gives the server half a second to exit before its port is probed.
		Thread.sleep(500);
		try {
			// Connecting to the old port must be refused once the server has ended.
			new Socket("127.0.0.1", gdb.getPortNum()).close();
			fail("the server still listens");
		} catch(java.io.IOException e) {
			// Refused: the server has ended.
		}
		// After relaunch the target is back at the entry with its symbols loaded.
		assertTrue(gdb.relaunch());
		assertEquals(START, gdb.getRegisterValue(PC));
		assertEquals("_start", gdb.lookupSymbol(START));
	}

}
