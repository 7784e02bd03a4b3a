/*
 * Drives the system configuration dialog from the JUnit thread while Swing runs it on the event
 * thread: each test opens the dialog on the frame made in setUp, works its buttons and fields, and
 * reads back what it shows or stores. Helpers bridge the two threads. onEdt runs a read on the
 * event thread and returns its value. press and answer start a click with invokeLater and poll for
 * a message box to dismiss, and browseTo does the same for the file chooser. A modal box keeps
 * serving events, so the polls still run while the click that opened the box is blocked inside it.
 */
package monitor.architecture.nios2.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.Globals;
import monitor.architecture.nios2.Nios2;
import monitor.ui.WindowFactory;

/**
 * The system configuration dialog driven as a user does it, through its buttons and fields. The
 * dialog is shown non-modal; its message boxes and the file chooser (modal) are answered from the
 * test thread.
 */
public class SystemConfigDlgTest {

	/**
	 * Relative, so it resolves against the working directory; checks compare with its canonical
	 * path, which is the path the dialog shows after browsing.
	 */
	private static final File EXAMPLE = new File("examples/system.ptf");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Nios2 nios2;
	private JFrame frame;
	private SystemConfigDlg dlg;

	@Before
	public void setUp() throws Exception {
		nios2 = new Nios2();
		// The dialog reads these globals, so they are set before any dialog is built; each test
		// gets a fresh Nios2.
		Globals.gArch = nios2;
		// Logger's sink: without the kit the cable enumeration logs an error.
		Globals.gWindowFactory = WindowFactory.getSharedInstance();
		Globals.gUIManager = new monitor.ui.UIManager();
		// Swing components are made on the event thread; the frame only owns the dialog and is
		// never made visible.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.setBounds(100, 100, 800, 600);
		});
	}

	@After
	public void tearDown() throws Exception {
		// dlg is still null when a test failed before opening a dialog.
		SwingUtilities.invokeAndWait(() -> {
			if (dlg != null)
				dlg.dispose();
			frame.dispose();
		});
	}

	@Test
	public void loadsTheExampleAndStoresOnlyAPlacementInsideTheDevices() throws Exception {
		// With no configuration nothing is loaded yet, so the section's memory device choice
		// starts disabled.
		open(null);
		assertFalse(onEdt(() -> dlg.textSection.cbMemoryDevice.isEnabled()));

		// Refresh lists the cables again.
		waitForCables(() -> dlg.btnRefresh.doClick(0));
		// Compared with the architecture's own cable list, so the check holds whatever cables this
		// machine has.
		assertArrayEquals(nios2.getCableStrings().getCableStrings(),
				onEdt(() -> items(dlg.cbCables)));

		browseTo(EXAMPLE);
		assertEquals(EXAMPLE.getCanonicalPath(), onEdt(() -> dlg.txtSysPTF.getText()));
		// A null result means the load ended without any message box.
		assertNull(press(dlg.btnLoadSysPTF));

		// Both memories are offered to both sections (not the CPU's debug slave, not the UART).
		String[] devices = { "ext_ram/s1 (C8000000h - CFFFFFFFh)",
				"onchip_ram/s1 (C0000000h - C0000FFFh)" };
		assertArrayEquals(devices, onEdt(() -> items(dlg.textSection.cbMemoryDevice)));
		assertArrayEquals(devices, onEdt(() -> items(dlg.dataSection.cbMemoryDevice)));
		assertTrue(onEdt(() -> dlg.textSection.cbMemoryDevice.isEnabled()
				&& dlg.dataSection.txtStartOffset.isEnabled()));
		assertArrayEquals(new String[] { "<none>", "jtag_uart" },
				onEdt(() -> items(dlg.cbTerminalDevice)));
		assertEquals("jtag_uart", onEdt(() -> dlg.cbTerminalDevice.getSelectedItem()));

		// .text at the end of the 128 MiB device is refused, one word before it accepted;
		// .data past the 4 KiB on-chip memory is refused.
		SwingUtilities.invokeAndWait(() -> {
			// Index 0 is ext_ram, C8000000h to CFFFFFFFh or 0x8000000 bytes: offset 8000000 starts
			// just past its end, while 7FFFFFC leaves exactly one 4-byte word.
			dlg.textSection.cbMemoryDevice.setSelectedIndex(0);
			dlg.textSection.txtStartOffset.setText("8000000");
		});
		assertTrue(press(dlg.btnOk).contains(".text section exceeds size"));
		SwingUtilities.invokeAndWait(() -> {
			dlg.textSection.txtStartOffset.setText("7FFFFFC");
			// Index 1 is onchip_ram, 0x1000 bytes, so offset 1000 is past its end; the .text
			// offset is made valid first so only the .data error remains.
			dlg.dataSection.cbMemoryDevice.setSelectedIndex(1);
			dlg.dataSection.txtStartOffset.setText("1000");
		});
		assertTrue(press(dlg.btnOk).contains(".data section exceeds size"));
		// A refused Ok leaves the dialog open for another try.
		assertTrue(onEdt(() -> dlg.isDisplayable()));
		// Lower-case hex is accepted; on reopening it shows as FFC.
		SwingUtilities.invokeAndWait(() -> dlg.dataSection.txtStartOffset.setText("ffc"));
		// Read before Ok because the dialog is disposed afterwards; the stored cable must be
		// whatever the enumeration selected.
		Object cable = onEdt(() -> dlg.cbCables.getSelectedItem());
		assertNull(press(dlg.btnOk));
		assertFalse(onEdt(() -> dlg.isDisplayable()));

		// The configuration is still available after the dialog is disposed.
		SystemConfig cfg = dlg.getSystemConfig();
		assertEquals(EXAMPLE.getCanonicalPath(), cfg.getSystemPTF().getFileName());
		assertEquals(cable, cfg.getCable());
		assertEquals("ext_ram/s1", cfg.getTextMemoryDevice());
		assertEquals(0x7FFFFFCL, cfg.getTextMemoryStartOffset());
		assertEquals("onchip_ram/s1", cfg.getDataMemoryDevice());
		assertEquals(0xFFCL, cfg.getDataMemoryStartOffset());
		assertEquals("jtag_uart", cfg.getTerminalDevice());

		// Opened again on the stored configuration, the dialog shows it.
		nios2.setSystemConfig(cfg);
		// Reopened on the stored configuration, the dialog must reload the PTF and select the same
		// devices, offsets and terminal again.
		open(nios2.getSystemConfig());
		assertEquals(EXAMPLE.getCanonicalPath(), onEdt(() -> dlg.txtSysPTF.getText()));
		assertEquals(devices[0], onEdt(() -> String.valueOf(dlg.textSection.getMemoryDevice())));
		assertEquals("7FFFFFC", onEdt(() -> dlg.textSection.txtStartOffset.getText()));
		assertEquals(devices[1], onEdt(() -> String.valueOf(dlg.dataSection.getMemoryDevice())));
		assertEquals("FFC", onEdt(() -> dlg.dataSection.txtStartOffset.getText()));
		assertEquals("jtag_uart", onEdt(() -> dlg.cbTerminalDevice.getSelectedItem()));
	}

	@Test
	public void loadingAMalformedPtfShowsTheParseError() throws Exception {
		File bad = tmp.newFile("bad.ptf");
		Files.write(bad.toPath(), ("SYSTEM sys\n{\n   MODULE m\n   {\n      class = \"x\"\n"
				+ "   }\n}\n").getBytes(StandardCharsets.US_ASCII));
		open(null);
		// Typed into the path field rather than browsed, so no file chooser takes part.
		SwingUtilities.invokeAndWait(() -> dlg.txtSysPTF.setText(bad.getPath()));
		String msg = press(dlg.btnLoadSysPTF);
		assertNotNull(msg);
		assertTrue(msg, msg.startsWith("Error parsing PTF file."));
		assertTrue(msg, msg.contains("line 5"));
		// A failed load leaves no configuration and the section controls still disabled.
		assertNull(dlg.getSystemConfig());
		assertFalse(onEdt(() -> dlg.textSection.cbMemoryDevice.isEnabled()));
	}

	@Test
	public void aStoredConfigWhoseMemoryDevicesFailOpensWithTheError() throws Exception {
		File noBase = tmp.newFile("nobase.ptf");
		// The slave is marked as a memory device but the file gives it no base address, so the
		// file parses and the device extraction fails.
		Files.write(noBase.toPath(), ("SYSTEM sys\n{\n   MODULE ram\n   {\n      SLAVE s1\n      {\n"
				+ "         SYSTEM_BUILDER_INFO\n         {\n            Is_Memory_Device = \"1\";\n"
				+ "            MASTERED_BY cpu/data_master\n            {\n            }\n         }\n"
				+ "      }\n   }\n}\n").getBytes(StandardCharsets.US_ASCII));
		SystemConfig cfg = new SystemConfig();
		cfg.setSystemPTF(new PTFFile(noBase.getPath()));
		// The error box opens while the constructor runs, so the constructor itself goes through
		// answer; invokeAndWait would block the test thread and nothing would close the modal box.
		String msg = answer(() -> dlg = new SystemConfigDlg(frame, false, nios2, cfg));
		assertNotNull(msg);
		assertTrue(msg, msg.startsWith("Error extracting memory devices."));
		assertNull(dlg.getSystemConfig());
	}

	// ---------------------------------------------------------------------------------------

	/** Opens a non-modal dialog on cfg and waits for its cable list. */
	private void open(SystemConfig cfg) throws Exception {
		waitForCables(() -> {
			dlg = new SystemConfigDlg(frame, false, nios2, cfg);
			dlg.showDialog();
		});
	}

	/**
	 * Runs action (which starts a cable enumeration) on the event thread and waits until the
	 * enumeration has re-enabled Ok. The listener is in place before the enumeration's last step,
	 * which runs on the event thread after action.
	 */
	private void waitForCables(Runnable action) throws Exception {
		// Counts down on a change of Ok's enabled property to true; changes to false are ignored.
		CountDownLatch enabled = new CountDownLatch(1);
		PropertyChangeListener l = e -> {
			if (Boolean.TRUE.equals(e.getNewValue()))
				enabled.countDown();
		};
		SwingUtilities.invokeAndWait(() -> {
			action.run();
			dlg.btnOk.addPropertyChangeListener("enabled", l);
		});
		// Fails after 30 s instead of hanging when the enumeration never ends.
		assertTrue("cable list not filled", enabled.await(30, TimeUnit.SECONDS));
		// Removed so later enable changes do not reach a spent latch.
		SwingUtilities.invokeAndWait(() -> dlg.btnOk.removePropertyChangeListener("enabled", l));
	}

	/** Browse..., then picks file in the file chooser. */
	private void browseTo(File file) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// invokeLater, not invokeAndWait: the modal chooser keeps the click from returning until a
		// file is approved, and done is set only then.
		SwingUtilities.invokeLater(() -> {
			dlg.btnBrowseSysPTF.doClick(0);
			done.set(true);
		});
		// Polls every 20 ms for up to 20 s; each look for the chooser runs on the event thread,
		// which the modal chooser keeps serving.
		long deadline = System.currentTimeMillis() + 20000;
		boolean chosen = false;
		while (!done.get()) {
			if (System.currentTimeMillis() > deadline)
				fail("no file chooser");
			// Approves once; later rounds only wait for the click to return.
			if (!chosen) {
				chosen = onEdt(() -> {
					JFileChooser fc = findShowing(JFileChooser.class);
					if (fc == null)
						return false;
					fc.setSelectedFile(file.getAbsoluteFile());
					fc.approveSelection();
					return true;
				});
			}
			Thread.sleep(20);
		}
		// Fails when the click returned without a chooser ever being found.
		assertTrue("no file chooser", chosen);
	}

	/**
	 * Presses button as a user does and answers the message box it shows, if any.
	 * @return the message shown, or null when none was shown
	 */
	private static String press(JButton button) throws Exception {
		// doClick(0) fires the button's action with no press delay.
		return answer(() -> button.doClick(0));
	}

	/** Runs action on the event thread and answers the message box it shows, if any. */
	private static String answer(Runnable action) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		SwingUtilities.invokeLater(() -> {
			action.run();
			done.set(true);
		});
		long deadline = System.currentTimeMillis() + 20000;
		String message = null;
		while (!done.get()) {
			if (System.currentTimeMillis() > deadline)
				fail("action did not finish");
			// Only the first box seen is read and answered.
			if (message == null) {
				message = onEdt(() -> {
					JOptionPane pane = findShowing(JOptionPane.class);
					if (pane == null)
						return null;
					// The dialog built around the pane hides when its value changes, which
					// releases the blocked action.
					pane.setValue(JOptionPane.OK_OPTION);
					return String.valueOf(pane.getMessage());
				});
			}
			Thread.sleep(20);
		}
		// Runs after events the action queued behind it, so later reads see their effects.
		SwingUtilities.invokeAndWait(() -> { });
		return message;
	}

	/**
	 * Looks only in showing windows, in Window.getWindows order, and returns the first match.
	 */
	private static <T> T findShowing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				T found = find(w, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Depth first, testing the component itself before its children.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Each item as String.valueOf gives it, so a null item reads "null".
	 */
	private static String[] items(JComboBox<?> cb) {
		String[] items = new String[cb.getItemCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = String.valueOf(cb.getItemAt(i));
		return items;
	}

	private interface EdtCall<T> {
		T call() throws Exception;
	}

	/**
	 * Runs call on the event thread and waits; one-element arrays carry the result and any
	 * exception out of the lambda, and the exception is rethrown on the calling thread.
	 */
	private static <T> T onEdt(EdtCall<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}
}
