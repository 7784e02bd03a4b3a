/*
 * Starts the whole program once through Monitor.main, polls for its main window and drives it
 * through its real menu items. The frame is kept in a static field shared by the tests and
 * disposed after the class. Clicks go through invokeAndWait, so an assertion straight after a
 * click sees what the click left.
 */
package monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import monitor.Globals;
import monitor.Logger;
import monitor.Monitor;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.DockingManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window as monitor.Monitor starts it: its docked windows, the Window menu, About and
 * the Console.
 */
public class MonitorWindowTest {

	/**
	 * Set by start; menu() reads its menu bar.
	 */
	static MonitorWindow frame;

	@BeforeClass
	public static void start() throws Exception {
		Monitor.main(new String[0]);
		frame = awaitShown(MonitorWindow.class);
	}

	/** Waits up to 30 s for a window of the type to be shown. */
	static <W extends Window> W awaitShown(Class<W> type) throws InterruptedException {
		// 300 polls 100 ms apart make the 30 s limit; only a window of the type that is already
		// showing is returned.
		for(int i = 0; i < 300; i++) {
			for(Window w : Window.getWindows())
				if(type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	@AfterClass
	public static void dispose() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	static JMenu menu(String text) {
		for(int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			if(frame.getJMenuBar().getMenu(i).getText().equals(text))
				return frame.getJMenuBar().getMenu(i);
		throw new AssertionError("no menu " + text);
	}

	/** Clicks the menu item on the event dispatch thread and waits for it. */
	static void click(final JMenuItem item) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
	}

	@Test
	public void everyWindowIsDockedAndTheWindowMenuClosesAndShowsIt() throws Exception {
		JMenu windows = menu("Window");
		// Listed in Window menu order: item i is checked against the window for ids[i].
		String[] ids = { DisassemblyWindow.ID, RegisterWindow.ID, WatchWindow.ID, MemoryWindow.ID,
				BreakpointWindow.ID, TerminalWindow.ID, TraceWindow.ID, Logger.CONSOLE, Logger.GDB_LOG };
		assertEquals(ids.length, windows.getItemCount());
		for(int i = 0; i < ids.length; i++) {
			DockableWindow window = (DockableWindow)Globals.gWindowFactory.getWindow(ids[i]);
			JMenuItem item = windows.getItem(i);
			assertEquals(window.getTitle(), item.getText());
			// Each window starts docked with its item ticked; one click undocks and unticks it, a
			// second restores both, leaving the layout as found for the next id.
			assertTrue(ids[i], item.isSelected() && DockingManager.isDocked(window));
			click(item);
			assertFalse(ids[i], item.isSelected() || DockingManager.isDocked(window));
			click(item);
			assertTrue(ids[i], item.isSelected() && DockingManager.isDocked(window));
		}
	}

	@Test
	public void aboutOpensItsDialog() throws Exception {
		final JMenuItem about = menu("Help").getItem(0);
		// Modal: it is shown from a later event and closed from here.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				about.doClick();
			}
		});
		// The event thread sits in the dialog's modal loop, so the test thread polls for it;
		// disposing it on the event thread lets the queued doClick return.
		final AboutDialog dialog = awaitShown(AboutDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog.dispose();
			}
		});
	}

	@Test
	public void clearEmptiesTheConsole() throws Exception {
		JTextComponent console = (JTextComponent)((JScrollPane)((DockableWindow)Globals.gWindowFactory
				.getWindow(Logger.CONSOLE)).getContentPanel().getComponent(0)).getViewport().getView();
		Logger.info("a message");
		// Waits up to 5 s, 50 polls of 100 ms, for the message to reach the document.
		for(int i = 0; i < 50 && console.getDocument().getLength() == 0; i++)
			Thread.sleep(100);
		assertTrue(console.getDocument().getLength() > 0);
		// Clear is found by its text among the popup's items; click waits for it, so the length is
		// checked right after.
		for(Component c : console.getComponentPopupMenu().getComponents())
			if(c instanceof JMenuItem && ((JMenuItem)c).getText().equals("Clear"))
				click((JMenuItem)c);
		assertEquals(0, console.getDocument().getLength());
	}
}
