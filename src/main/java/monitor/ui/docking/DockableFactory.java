/*
 * Lets the docking framework fetch components by dockable id through the global window factory;
 * getDockable always returns null.
 */
package monitor.ui.docking;

import java.awt.Component;

import monitor.Globals;

import org.flexdock.docking.Dockable;

public class DockableFactory implements org.flexdock.docking.DockableFactory {
    public DockableFactory() {
        super();
    }

	public Dockable getDockable(String dockableId) {
		return null;
	}

	public Component getDockableComponent(String dockableId) {
		return Globals.gWindowFactory.getWindow(dockableId);
	}
}
