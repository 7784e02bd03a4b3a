/*
 * Builds the debugger's main frame: it docks the factory's views, creates the File, Debug, Window
 * and Help menus, and turns menu picks into GDB calls. The volatile flags running, tracing and
 * launching are set by the session, debug and trace callbacks and by the launch thread.
 * updateCommands combines them with gdb.isReady() to enable each command on the event dispatch
 * thread.
 */
package monitor.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.SystemConfigDlg;
import monitor.gdb.GDB;
import monitor.gdb.Registers;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.SessionListener;
import monitor.gdb.event.TraceListener;
import monitor.gdb.trace.Trace;
import monitor.misc.FileExtensionFilter;
import monitor.ui.components.FileChooser;
import monitor.ui.docking.DockableFactory;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.DockingConstants;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingPort;
import org.flexdock.docking.defaults.DefaultDockingPort;

/**
 * The main window. It docks every window of the window factory and drives the GDB session
 * through its menus. Commands that make no sense in the present state are disabled.
 */
public class MonitorWindow extends JFrame implements SessionListener, DebugEventListener, TraceListener {

	public MonitorWindow(){
		super("Nios II Debugger");
		// The frame does not close itself; Exit dispatches WINDOW_CLOSING so it takes the same
		// route as the frame's close button.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		DockingManager.setDockableFactory(new DockableFactory());
		DockingManager.setMinimizeManager("org.flexdock.dockbar.MinimizationAdapter");
		DefaultDockingPort port = new DefaultDockingPort();
		getContentPane().add(port, BorderLayout.CENTER);

		// Menus are appended to the bar in call order, so the Window menu, built after docking,
		// still lands third, before Help.
		JMenu mnuFile = menu("File", KeyEvent.VK_F);
		mnuConnect = item(mnuFile, "Load Program and Connect...", "ctrl L");
		mnuReconnect = item(mnuFile, "Reconnect", null);
		mnuDisconnect = item(mnuFile, "Disconnect", null);
		mnuFile.addSeparator();
		mnuSysConfig = item(mnuFile, "System Configuration...", null);
		mnuFile.addSeparator();
		mnuExit = item(mnuFile, "Exit", null);

		JMenu mnuDebug = menu("Debug", KeyEvent.VK_D);
		mnuContinue = item(mnuDebug, "Continue", "F5");
		mnuStep = item(mnuDebug, "Single Step", "F7");
		mnuStop = item(mnuDebug, "Stop", "shift F5");
		mnuRestart = item(mnuDebug, "Restart", null);
		mnuDebug.addSeparator();
		// These three shared actions are enabled and disabled by updateCommands together with the
		// Debug items.
		mnuDebug.add(Globals.gUIManager.getGotoInstructionAction());
		mnuDebug.add(Globals.gUIManager.getGotoMemoryAddressAction());
		mnuDebug.add(Globals.gUIManager.getMemoryFillAction());

		// Disassembly in the centre, registers and watch to the right, the rest below.
		DockableWindow disassembly = window(DisassemblyWindow.ID);
		DockingManager.dock(disassembly, (DockingPort)port);
		DockingManager.dock(window(RegisterWindow.ID), disassembly, DockingConstants.EAST_REGION, 0.3f);
		// With no region given, the watch window is docked onto the register window itself rather
		// than beside it.
		DockingManager.dock(window(WatchWindow.ID), window(RegisterWindow.ID));
		DockingManager.dock(window(MemoryWindow.ID), disassembly, DockingConstants.SOUTH_REGION, 0.35f);
		// Every remaining view is docked onto the memory window, so they all share the area south
		// of the disassembly.
		String[] belowIds = { BreakpointWindow.ID, TerminalWindow.ID, TraceWindow.ID, Logger.CONSOLE, Logger.GDB_LOG };
		for(String id : belowIds)
			DockingManager.dock(window(id), window(MemoryWindow.ID));
		window(RegisterWindow.ID).display();
		window(Logger.CONSOLE).display();

		JMenu mnuWindow = menu("Window", KeyEvent.VK_W);
		// The order of ids sets the order of the Window menu; each check box shows the window's
		// title and is handed to that window through initDocking.
		String[] ids = { DisassemblyWindow.ID, RegisterWindow.ID, WatchWindow.ID, MemoryWindow.ID,
				BreakpointWindow.ID, TerminalWindow.ID, TraceWindow.ID, Logger.CONSOLE, Logger.GDB_LOG };
		for(String id : ids){
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(window(id).getTitle());
			mnuWindow.add(item);
			window(id).initDocking(item);
		}

		JMenu mnuHelp = menu("Help", KeyEvent.VK_H);
		mnuAbout = item(mnuHelp, "About...", null);

		// Listeners are added only after every menu item exists, because their callbacks call
		// updateCommands, which uses all the mnu fields; the last call sets the initial enabled
		// states.
		Globals.gGdb.addSessionListener(this);
		Globals.gGdb.addDebugEventListener(this);
		setSize(1100, 800);
		setLocationRelativeTo(null);
		updateCommands();
	}

	private JMenu menu(String text, int mnemonic){
		if(getJMenuBar() == null)
			setJMenuBar(new JMenuBar());
		JMenu menu = new JMenu(text);
		menu.setMnemonic(mnemonic);
		getJMenuBar().add(menu);
		return menu;
	}

	/**
	 * Strings such as "ctrl L" or "shift F5" are parsed by KeyStroke.getKeyStroke, and null leaves
	 * the item without a shortcut; every item shares menuListener.
	 */
	private JMenuItem item(JMenu menu, String text, String accelerator){
		JMenuItem item = menu.add(text);
		if(accelerator != null)
			item.setAccelerator(KeyStroke.getKeyStroke(accelerator));
		item.addActionListener(menuListener);
		return item;
	}

	/**
	 * Looks the window up in the factory on each call and casts it, so every id used here must map
	 * to a DockableWindow.
	 */
	private static DockableWindow window(String id){
		return (DockableWindow)Globals.gWindowFactory.getWindow(id);
	}

	/**
	 * Although declared after the constructor, this field is initialised before the constructor
	 * body runs, so item() never registers a null listener; items are matched by identity with the
	 * mnu fields.
	 */
	private ActionListener menuListener = new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			GDB gdb = Globals.gGdb;
			if(src == mnuConnect){
				loadAndConnect();
			} else if(src == mnuReconnect){
				launch(true);
			} else if(src == mnuDisconnect){
				// Disconnect refreshes the menus itself; the execution commands below leave that
				// to the debug and trace callbacks.
				gdb.disconnect();
				updateCommands();
			} else if(src == mnuSysConfig){
				configureSystem();
			} else if(src == mnuExit){
				dispatchEvent(new java.awt.event.WindowEvent(MonitorWindow.this, java.awt.event.WindowEvent.WINDOW_CLOSING));
			} else if(src == mnuContinue){
				gdb.continueExec();
			} else if(src == mnuStep){
				gdb.singleStepExec();
			} else if(src == mnuStop){
				gdb.stopExec();
			} else if(src == mnuRestart){
				gdb.restart();
			} else if(src == mnuAbout){
				new AboutDialog(MonitorWindow.this, true).setVisible(true);
			}
		}
	};

	/**
	 * Lets the user edit the system configuration; the result goes to the architecture.
	 * Returns false when the dialog was cancelled.
	 */
	private boolean configureSystem(){
		Nios2 nios2 = (Nios2)Globals.gArch;
		SystemConfigDlg dlg = new SystemConfigDlg(this, true, nios2, nios2.getSystemConfig());
		// A cancelled dialog and an OK with a null result both return false and leave the stored
		// configuration as it was.
		if(dlg.showDialog() != SystemConfigDlg.DlgAction.OK || dlg.getSystemConfig() == null)
			return false;
		nios2.setSystemConfig(dlg.getSystemConfig());
		return true;
	}

	/**
	 * The server downloads the .srec file beside the chosen .elf file with the same base name.
	 */
	private void loadAndConnect(){
		Nios2 nios2 = (Nios2)Globals.gArch;
		// Without a configuration the user is sent through configureSystem first; cancelling it
		// abandons the whole load.
		if(nios2.getSystemConfig() == null){
			JOptionPane.showMessageDialog(this, "Please configure the system first.");
			if(!configureSystem())
				return;
		}
		JFileChooser chooser = new FileChooser();
		chooser.setFileFilter(new FileExtensionFilter("Executable (*.elf)", "elf"));
		chooser.setDialogTitle("Select program");
		if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		String elfFileName = chooser.getSelectedFile().getAbsolutePath();
		// Example: /work/app.elf gives /work/app.srec; the pattern is case sensitive and anchored
		// at the end, so app.ELF gives app.ELF.srec.
		String srecFileName = elfFileName.replaceFirst("\\.elf$", "") + ".srec";
		if(!new File(srecFileName).isFile()){
			Logger.error("ERROR: " + srecFileName + " not found.");
			return;
		}
		Globals.gGdb.clear();
		Globals.gGdb.setLaunchParameters(srecFileName, elfFileName, nios2.getSystemConfig().getCable());
		launch(false);
	}

	/**
	 * The launch waits for the server, so it runs off the event dispatch thread.
	 */
	private void launch(final boolean relaunch){
		// launching is set and the menus refreshed before the worker starts, so Connect,
		// Reconnect, Disconnect and System Configuration are already off while it runs.
		launching = true;
		updateCommands();
		new Thread(){
			public void run(){
				if(relaunch)
					Globals.gGdb.relaunch();
				else
					Globals.gGdb.launch();
				launching = false;
				updateCommands();
			}
		}.start();
	}

	/**
	 * Callable from any thread.
	 */
	private void updateCommands(){
		// Called off the event dispatch thread, for example from the launch thread, it reposts
		// itself with invokeLater and returns, so Swing components are only touched on that
		// thread.
		if(!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					updateCommands();
				}
			});
			return;
		}
		GDB gdb = Globals.gGdb;
		// Example: ready, not running and not tracing gives halted, enabling Continue, Step,
		// Restart and the three actions while Stop stays off; once running is set, only Stop
		// remains enabled among them.
		boolean ready = gdb.isReady();
		// The trace is read over the same connection after each step or continue.
		boolean halted = ready && !running && !tracing;
		mnuConnect.setEnabled(!ready && !launching);
		mnuReconnect.setEnabled(!ready && !launching && gdb.getSrecFileName() != null);
		mnuDisconnect.setEnabled(ready && !launching);
		mnuSysConfig.setEnabled(!ready && !launching);
		mnuContinue.setEnabled(halted);
		mnuStep.setEnabled(halted);
		mnuRestart.setEnabled(halted);
		mnuStop.setEnabled(ready && running);
		Globals.gUIManager.getGotoInstructionAction().setEnabled(halted);
		Globals.gUIManager.getGotoMemoryAddressAction().setEnabled(halted);
		Globals.gUIManager.getMemoryFillAction().setEnabled(halted);
	}

	/**
	 * A new session starts halted: both flags are reset, and this window registers for that GDB's
	 * trace events.
	 */
	public void onGDBSessionStart(GDB gdb) {
		running = false;
		tracing = false;
		gdb.addTraceListener(this);
		updateCommands();
	}

	public boolean onGDBSessionEnd(GDB gdb) {
		running = false;
		updateCommands();
		return false;
	}

	public void onGDBSessionClear() {
		updateCommands();
	}

	public void onSingleStepStart(GDB gdb) {
		running = true;
		updateCommands();
	}

	public void onSingleStepEnd(GDB gdb, Registers newRegisters) {
		running = false;
		updateCommands();
	}

	/**
	 * Continuing and single stepping change the commands the same way, so both continue callbacks
	 * forward to the step ones; traceEnabled is not used.
	 */
	public void onContinueStart(GDB gdb) {
		onSingleStepStart(gdb);
	}

	public void onContinueEnd(GDB gdb, Registers newRegisters, boolean traceEnabled) {
		onSingleStepEnd(gdb, newRegisters);
	}

	/**
	 * While the trace is read, halted is false, so stepping and continuing stay disabled even
	 * though running is false.
	 */
	public void onTraceUpdateStart(Trace trace) {
		tracing = true;
		updateCommands();
	}

	public void onTraceUpdateComplete(Trace newTrace) {
		tracing = false;
		updateCommands();
	}

	/**
	 * volatile because the flags are written off the event dispatch thread, at least by the launch
	 * thread, and read in updateCommands on that thread.
	 */
	private volatile boolean running;
	private volatile boolean tracing;
	private volatile boolean launching;

	private JMenuItem mnuConnect, mnuReconnect, mnuDisconnect, mnuSysConfig, mnuExit;
	private JMenuItem mnuContinue, mnuStep, mnuStop, mnuRestart, mnuAbout;

	public static final String ID = "monitor.ui.MonitorWindow";

}
