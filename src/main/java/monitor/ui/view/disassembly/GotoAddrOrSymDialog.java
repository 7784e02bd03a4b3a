package monitor.ui.view.disassembly;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.ui.DisassemblyWindow;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A simple dialog to allow a user to enter instruction addresses or labels and
 * have the associated instructions scrolled to the top. If the Disassembly
 * View is visible, the dialog appears at the same location as that. Otherwise
 * it appears at the same location as the Monitor view.
 */
public class GotoAddrOrSymDialog extends JDialog implements KeyListener, ComponentListener {
	
	/**
	 * Constructor.
	 * 
	 * @param parent The parent frame.
	 * @param modal Whether the dialog is modal.
	 */
	public GotoAddrOrSymDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		
		// The window is looked up by class name and must be a DisassemblyWindow. The dialog opens
		// over it if it is visible, otherwise over the monitor window.
		DisassemblyWindow wnd = (DisassemblyWindow)Globals.gWindowFactory.getWindow(
				"monitor.ui.DisassemblyWindow");
		
		if (wnd.isVisible())
			setLocation(wnd.getLocationOnScreen());
		else {
			setLocation(Globals.gWindowFactory.getWindow("monitor.ui.MonitorWindow").getLocationOnScreen());
		}

		// On every show, focus returns to the entry field with its text selected.
		addComponentListener(this);
		txtEntry.addKeyListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void keyPressed(KeyEvent e) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void keyReleased(KeyEvent e) {
		// Enter triggers Go with a null event, which btnGoActionPerformed never reads.
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			btnGoActionPerformed(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void keyTyped(KeyEvent e) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void componentResized(ComponentEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void componentShown(ComponentEvent e) {
		txtEntry.requestFocusInWindow();
		txtEntry.selectAll();
	}

	/**
	 * {@inheritDoc}
	 */
	public void componentHidden(ComponentEvent e) {
	}

	private void initComponents() {
		lbl1 = new JLabel();
		txtEntry = new JTextField();
		btnGo = new JButton();

		//======== this ========
		setTitle("Goto Instruction Address or Symbol");
		setResizable(false);

		//---- lbl1 ----
		lbl1.setText("Address (hex) or symbol name:");

		//---- txtEntry ----
		txtEntry.setFont(new Font("Monospaced", Font.PLAIN, 12));

		//---- btnGo ----
		btnGo.setMnemonic('G');
		btnGo.setText("Go");
		btnGo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnGoActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
					.addContainerGap()
					.add(lbl1)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(txtEntry, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.add(btnGo)
					.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
					.addContainerGap()
					.add(layout.createParallelGroup(GroupLayout.BASELINE)
						.add(lbl1)
						.add(txtEntry, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.add(btnGo))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		pack();
	}

	private void btnGoActionPerformed(ActionEvent evt) {
		String		text;
		// -1 means unresolved. Any negative value sends the text to symbol lookup.
		long addr = -1L;

		text = txtEntry.getText();

		// Try converting the string to an address; If the string is numeric in nature
		// and is greater than 0xFFFFFFFF or less than 0x00000000, then it is an invalid
		// address.
		try {
			// Text that Util.hexToLong accepts is treated as an address and is never looked up as
			// a symbol. A NumberFormatException leaves addr at -1.
			addr = Util.hexToLong(text);
			// Valid addresses are limited to the 32-bit range 0 to 0xFFFFFFFF.
			if (addr < 0 || addr > 0xFFFFFFFFL) {
				JOptionPane.showMessageDialog(this,
						"The address '" + text + "' is outside the valid address " +
						"space range." ,
						"Goto Instruction Address or Symbol", JOptionPane.ERROR_MESSAGE);
				Logger.error("ERROR: Goto instruction address or symbol - The address '" +
						text + "' is outside the valid address space range.");
				// Deferred so focus and selection return to the entry once the message dialog has
				// closed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						GotoAddrOrSymDialog.this.requestFocus();
						txtEntry.requestFocusInWindow();
						txtEntry.selectAll();
					}
				});
				return;
			}
		} catch (NumberFormatException e1) {
			// Ignore
		}

		// If we don't have a return value, see if we can resolve it as a symbol name
		if (addr < 0)
			addr = Globals.gGdb.lookupAddress(text);

		// If we have an address, scroll the DisassemblyView so that the
		// instruction is at the top.
		if (addr >= 0 && addr < 0xFFFFFFFFL) {
			DisassemblyWindow wnd = (DisassemblyWindow)Globals.gWindowFactory.getWindow(
					"monitor.ui.DisassemblyWindow");
			DisassemblyView view = (DisassemblyView)wnd.getContentPanel();

			try {
				// If this throws IllegalArgumentException, the dialog stays open and no message is
				// shown.
				view.showInstructionAtTop(addr, true);
				wnd.display();
				// The dialog hides only after the scroll succeeded.
				setVisible(false);
			} catch (IllegalArgumentException e) {

			}
		}

		// Otherwise report that the symbol could not be resolved.
		else {
			JOptionPane.showMessageDialog(this,
					"Unable to resolve symbol name '" + text + "'.",
					"Goto Instruction Address or Symbol", JOptionPane.ERROR_MESSAGE);
			Logger.error("ERROR: Goto instruction address or symbol - Unable to resolve symbol " +
					"name '" + text + "'.");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GotoAddrOrSymDialog.this.requestFocus();
					txtEntry.requestFocusInWindow();
					txtEntry.selectAll();
				}
			});
		}

	}

	JLabel lbl1;
	JTextField txtEntry;
	JButton btnGo;
}
