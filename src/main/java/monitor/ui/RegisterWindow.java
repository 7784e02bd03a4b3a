/*
 * Dockable window for the register view, labelled "Registers", that exposes the view's current
 * value format to callers; its ID is the factory key.
 */
package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.RegisterView;

public class RegisterWindow extends DockableWindow {

	public RegisterWindow(){
		super("Registers", new RegisterView());
	}

	@Override
	public String getTabText() {
		return "Registers";
	}

	@Override
	public String getPersistentId(){
		return ID;
	}

	public RegisterView.Format getValueFormat(){
		return ((RegisterView)getContentPanel()).getValueFormat();
	}
	
	public static final String ID = "monitor.ui.RegisterWindow";
	
}
