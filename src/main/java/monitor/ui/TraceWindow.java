/*
 * Dockable window for the trace view, labelled "Trace", keyed in the window factory by its fixed
 * ID.
 */
package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.trace.TraceView;

public class TraceWindow extends DockableWindow {

	public TraceWindow(){
		super("Trace", new TraceView());
	}

	@Override
	public String getTabText() {
		return "Trace";
	}

	@Override
	public String getPersistentId(){
		return ID;
	}

	public static final String ID = "monitor.ui.TraceWindow";
	
}
