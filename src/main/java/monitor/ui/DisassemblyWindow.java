/*
 * Dockable window for the disassembly view that also listens to the global debugger's events. Goto
 * and scroll requests are passed to the view by casting the content panel, and the end of a
 * continue brings the window forward.
 */
package monitor.ui;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.Registers;
import monitor.gdb.event.DebugEventListener;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;

import org.flexdock.docking.DockingManager;

public class DisassemblyWindow extends DockableWindow implements DebugEventListener {

	public DisassemblyWindow(){
		super("Disassembly", new DisassemblyView());
		// Registration happens in the constructor, so the window gets events from creation on.
		Globals.gGdb.addDebugEventListener(this);
	}

	@Override
	public String getTabText() {
		return "Disassembly";
	}

	@Override
	public String getPersistentId(){
		return ID;
	}

	public void showGotoAddrOrSymDialog(){
		((DisassemblyView)getContentPanel()).showGotoAddrOrSymDialog();
	}
	
	public void showInstructionAtTop(long address, boolean showSourceAtTop) {
		((DisassemblyView)getContentPanel()).showInstructionAtTop(address, showSourceAtTop);
	}

	@Override
	public void onSingleStepStart(GDB gdb) {}

	@Override
	public void onSingleStepEnd(GDB gdb, Registers reg) {}

	@Override
	public void onContinueStart(GDB gdb) {}

	/**
	 * Only continue-end reacts, because the step and continue-start callbacks are empty. A window
	 * that is not docked is left alone.
	 */
	@Override
	public void onContinueEnd(GDB gdb, Registers reg, boolean forcedHalt) {
		if(DockingManager.isDocked(this)){
			display();
		}
	}
	
	public static final String ID = "monitor.ui.DisassemblyWindow";
	
}
