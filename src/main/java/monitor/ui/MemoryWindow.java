/*
 * Dockable window for the memory view, labelled "Memory". It passes scroll, goto-address and
 * memory-fill requests to its view by casting the content panel, and its ID is the factory key.
 */
package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.memory.MemoryView;

public class MemoryWindow extends DockableWindow {

	public MemoryWindow(){
		super("Memory", new MemoryView());
	}

	@Override
	public String getTabText() {
		return "Memory";
	}

	@Override
	public String getPersistentId(){
		return ID;
	}
	
	public void showAddressAtTop(long address){
		((MemoryView)getContentPanel()).showAddressAtTop(address);
	}
	
	public void showGotoAddrDialog(){
		((MemoryView)getContentPanel()).showGotoAddrDialog();
	}

	public void showMemoryFillDialog(){
		((MemoryView)getContentPanel()).showMemoryFillDialog();
	}
	
	public static final String ID = "monitor.ui.MemoryWindow";
	
}
