/*
 * Dockable window for the watch view, labelled "Watches", keyed in the window factory by its fixed
 * ID.
 */
package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.watch.WatchView;

public class WatchWindow extends DockableWindow {

	public WatchWindow(){
		super("Watches", new WatchView());
	}

	@Override
	public String getTabText() {
		return "Watches";
	}

	@Override
	public String getPersistentId(){
		return ID;
	}

	public static final String ID = "monitor.ui.WatchWindow";
	
}
