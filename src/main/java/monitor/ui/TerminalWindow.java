/*
 * Dockable window for the terminal view, labelled "Terminal", with a fixed ID that the window
 * factory uses to create and cache it.
 */
package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.terminal.TerminalView;

public class TerminalWindow extends DockableWindow {

	public TerminalWindow(){
		super("Terminal", new TerminalView());
	}

	@Override
	public String getTabText() {
		return "Terminal";
	}
	
	@Override
	public String getPersistentId(){
		return ID;
	}
	
	public static final String ID = "monitor.ui.TerminalWindow";
	
}
