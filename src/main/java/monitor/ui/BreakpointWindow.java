/*
 * Dockable window wrapping a breakpoint view, labelled "Breakpoints" on its tab, whose ID constant
 * is the key the window factory uses to create and cache it.
 */
package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.breakpoint.BreakpointView;

public class BreakpointWindow extends DockableWindow {

	public BreakpointWindow(){
		super("Breakpoints", new BreakpointView());
	}

	@Override
	public String getTabText() {
		return "Breakpoints";
	}

	@Override
	public String getPersistentId(){
		return ID;
	}
	
	public static final String ID = "monitor.ui.BreakpointWindow";
	
}
