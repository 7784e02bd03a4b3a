/*
 * Adds a Goto address item to the instruction breakpoint table's popup menu, which scrolls the
 * docked disassembly window to the chosen breakpoint's address. The item is shown when the popup
 * opens over table rows and hidden before the header popup opens.
 */
package monitor.ui.view.breakpoint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

import monitor.gdb.breakpoint.Breakpoint;
import monitor.ui.DisassemblyWindow;

import org.flexdock.docking.DockingManager;

public class InstructionBreakpointSetPanel extends BreakpointSetPanel {

	private JMenuItem mnuTablePopup_Goto;

	@Override
	protected void createTablePopupMenu() {

		// The superclass must create mnuTablePopup first, and the Goto item is appended after its
		// entries.
		super.createTablePopupMenu();

		this.mnuTablePopup_Goto = new JMenuItem("Goto address", KeyEvent.VK_G);
		this.mnuTablePopup.add(this.mnuTablePopup_Goto);
		this.mnuTablePopup_Goto.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				mnuTablePopup_GotoActionPerformed(e);
			}
		});
	}

	@Override
	protected void invokeTablePopupMenu(MouseEvent e) {

		this.mnuTablePopup_Goto.setVisible(true);
		super.invokeTablePopupMenu(e);
	}

	@Override
	protected void invokeTableHeaderPopupMenu(MouseEvent ev) {

		this.mnuTablePopup_Goto.setVisible(false);
		super.invokeTableHeaderPopupMenu(ev);
	}

	// --------------------------------------------------

	private void mnuTablePopup_GotoActionPerformed(ActionEvent e) {

		// The row comes from the point stored when the popup opened, and if the model returns no
		// breakpoint for that row nothing happens. Otherwise the dockable with this ID must be a
		// DisassemblyWindow; the address is placed at the top of that window, which is then
		// displayed.
		int row = this.table.rowAtPoint(this.mnuTablePopup_point);
		Breakpoint breakpoint = this.tableModel.getBreakpoint(row);

		if (breakpoint != null) {

			long address = breakpoint.getAddress();
			DisassemblyWindow wnd = (DisassemblyWindow)DockingManager.getDockable("monitor.ui.DisassemblyWindow").getComponent();
			wnd.showInstructionAtTop(address, true);
			wnd.display();
		}
	}
}
