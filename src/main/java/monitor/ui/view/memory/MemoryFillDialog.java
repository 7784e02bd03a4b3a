/*
 * A dialog that fills a memory range with a repeated byte, half-word or full-word value. The Fill
 * button reads three hexadecimal fields. It checks each one in order and stops at the first bad
 * field, showing a message box and returning focus to that field. If all three pass, it sends the
 * range and value to the matching size-specific fill call on the shared debugger connection.
 * Session and debug-event callbacks turn the button off while no session exists or the target is
 * stepping or running, and back on when it stops.
 */
package monitor.ui.view.memory;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.Registers;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.SessionListener;
import monitor.ui.MemoryWindow;
import monitor.ui.components.NumericalTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class MemoryFillDialog extends JDialog implements ComponentListener, SessionListener, DebugEventListener
{
	public MemoryFillDialog(Frame parent, boolean modal)
	{
		// initComponents must run before anything else touches btnFill or txtStartAddr, because
		// those fields stay null until it creates them.
		super(parent, modal);
		initComponents();
		MemoryWindow wnd = (MemoryWindow) Globals.gWindowFactory.getWindow("monitor.ui.MemoryWindow");
		// The dialog opens over the memory window when that window is showing, and otherwise over
		// the main monitor window.
		if (wnd.isVisible() == true)
		{
			setLocation(wnd.getLocationOnScreen());
		}
		else
		{
			setLocation(Globals.gWindowFactory.getWindow("monitor.ui.MonitorWindow").getLocationOnScreen());
		}
		addComponentListener(this);
		Globals.gGdb.addSessionListener(this);
		Globals.gGdb.addDebugEventListener(this);
		// The button starts disabled if the debugger is already busy, since no start event will
		// arrive to match an operation already in progress.
		btnFill.setEnabled(Globals.gGdb.isBusy() == false);
	}


	@Override
	public void onGDBSessionStart(GDB gdb)
	{
		btnFill.setEnabled(true);
	}

	@Override
	public boolean onGDBSessionEnd(GDB gdb)
	{
		btnFill.setEnabled(false);
		return false;
	}

	@Override
	public void onGDBSessionClear()
	{
	}

	@Override
	public void onSingleStepStart(GDB gdb)
	{
		btnFill.setEnabled(false);
	}

	@Override
	public void onSingleStepEnd(GDB gdb, Registers registers)
	{
		btnFill.setEnabled(true);
	}

	@Override
	public void onContinueStart(GDB gdb)
	{
		btnFill.setEnabled(false);
	}

	@Override
	public void onContinueEnd(GDB gdb, Registers registers, boolean forcedHalt)
	{
		btnFill.setEnabled(true);
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
		// The dialog is re-packed each time it is shown. The start-address text is then selected,
		// so typing replaces the last entry.
		invalidate();
		repaint();
		pack();
		txtStartAddr.requestFocusInWindow();
		txtStartAddr.selectAll();
	}

	/**
	 * Returns the parsed address, or -1 when the text fails to parse or lies outside 0 to
	 * 0x100000000 inclusive. For example, "1FFFFFFFF" parses to 8589934591, which is above the
	 * limit and gives -1.
	 */
	private long parseAddressString(String text)
	{
		try
		{
			long address = Util.hexToLong(text);
			if ((address < 0) || (address > 0x100000000L))
			{
				address = -1;
			}
			return address;
		}
		catch (NumberFormatException ex)
		{
			return -1;
		}
	}


	/**
	 * Returns the value only if it fits in size bytes, and -1 otherwise. For size 2, maxValue is
	 * (1 << 16) - 1 = 65535, so "FFFF" is accepted and "10000" (65536) gives -1.
	 */
	private long parseValue(String text, int size)
	{
		try
		{
			long value = Util.hexToLong(text);
			long maxValue = (1L << (size * 8)) - 1L;
			if ((value < 0) || (value > maxValue))
			{
				value = -1;
			}
			return value;
		}
		catch (NumberFormatException ex)
		{
			return -1;
		}
	}


	/**
	 * The message box blocks until the user dismisses it. Focus is then moved with invokeLater, so
	 * it runs after the current event is handled: first to this dialog, then to the bad field with
	 * its text selected.
	 */
	private void textFieldError(String error, final javax.swing.JTextField txtField)
	{
		JOptionPane.showMessageDialog(MemoryFillDialog.this, error, "Memory Fill", JOptionPane.ERROR_MESSAGE);
		Logger.error("ERROR: Memory fill - " + error);
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				MemoryFillDialog.this.requestFocus();
				txtField.requestFocusInWindow();
				txtField.selectAll();
			}
		});
	}


	private void initComponents()
	{
		JLabel lblStartAddr = new JLabel();
		txtStartAddr = new NumericalTextField(16, false);
		JLabel lblEndAddr = new JLabel();
		txtEndAddr = new NumericalTextField(16, false);
		sep = new JSeparator();
		JLabel lblFillType = new JLabel();
		JLabel lblFillValue = new JLabel();
		txtValue = new NumericalTextField(16, false);
		cbFillType = new JComboBox<String>();
		btnFill = new JButton();
		// A read-only, non-focusable, transparent text pane serves as a wrapping label, so the
		// instructions can span several lines.
		JTextPane lblInstructions = new JTextPane();

		setTitle("Memory Fill");
		setResizable(false);

		lblStartAddr.setText("Start address:");

		txtStartAddr.setColumns(8);
		txtStartAddr.setFont(new Font("Monospaced", 0, 12));

		lblEndAddr.setText("End address:");

		txtEndAddr.setColumns(8);
		txtEndAddr.setFont(new Font("Monospaced", 0, 12));

		lblFillType.setText("Fill type:");

		lblFillValue.setText("Fill value:");

		txtValue.setFont(new Font("Monospaced", 0, 12));

		cbFillType.setModel(new DefaultComboBoxModel<String>(new String[]{"Byte", "Half-word (2 bytes)", "Full-word (4 bytes)"}));

		btnFill.setMnemonic('F');
		btnFill.setText("Fill");
		btnFill.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				btnFillActionPerformed(evt);
			}
		});

		lblInstructions.setBorder(null);
		lblInstructions.setEditable(false);
		lblInstructions.setText("All values should be entered as hexadecimal values.  Addresses must be aligned properly for the corresponding fill type.");
		lblInstructions.setFocusable(false);
		lblInstructions.setOpaque(false);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(sep, -1, 169, Short.MAX_VALUE).add(lblInstructions, -1, 169, Short.MAX_VALUE).add(layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(lblStartAddr).add(lblEndAddr)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING).add(txtStartAddr, -1, 96, Short.MAX_VALUE).add(txtEndAddr, -1, 96, Short.MAX_VALUE))).add(layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(lblFillValue).add(lblFillType)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING, false).add(txtValue).add(cbFillType, 0, -1, Short.MAX_VALUE).add(GroupLayout.TRAILING, btnFill)))).addContainerGap()));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(lblInstructions, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblStartAddr).add(txtStartAddr, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblEndAddr).add(txtEndAddr, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(sep, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblFillType, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).add(cbFillType, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(lblFillValue).add(txtValue, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(btnFill).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		pack();
	}

	/**
	 * Each entry is the byte size for the fill-type combo box entry at the same index: Byte,
	 * Half-word, Full-word.
	 */
	private static final int[] MEM_SIZES = {1, 2, 4};

	private void btnFillActionPerformed(ActionEvent evt)
	{
		String error = null;
		// The selected index picks the width, so the combo box entries and MEM_SIZES must keep the
		// same order.
		int fillSize = MEM_SIZES[cbFillType.getSelectedIndex()];

		String startAddressStr = txtStartAddr.getText();
		long startAddress = parseAddressString(startAddressStr);
		// The empty-text check comes before the range check, so a blank field gets the "please
		// enter" message rather than the range message.
		if (startAddressStr.length() == 0)
		{
			error = "Please enter a starting address.";
		}
		else if (startAddress < 0)
		{
			error = "Starting address value exceeds valid address space range.";
		}
		if (error != null)
		{
			textFieldError(error, txtStartAddr);
			return;
		}

		String endAddressStr = txtEndAddr.getText();
		long endAddress = parseAddressString(endAddressStr);
		if (endAddressStr.length() == 0)
		{
			error = "Please enter an ending address.";
		}
		else if (endAddress < 0)
		{
			error = "Ending address value exceeds valid address space range.";
		}
		if (error != null)
		{
			textFieldError(error, txtEndAddr);
			return;
		}

		String valueStr = txtValue.getText();
		// The value's range depends on fillSize, so changing the fill type can turn a valid value
		// into an invalid one. For example, "1FF" is too large for a byte but fits a half-word.
		long value = parseValue(valueStr, fillSize);
		if (valueStr.length() == 0)
		{
			error = "Please enter a fill value.";
		}
		else if (value < 0)
		{
			error = "Fill value exceeds valid range for selected fill type.";
		}
		if (error != null)
		{
			textFieldError(error, txtValue);
			return;
		}

		try
		{
			switch (fillSize)
			{
			// The casts cannot lose data because parseValue has already limited the value: at most
			// 255 for bytes and 65535 for half-words.
			case 1:
				Globals.gGdb.fillContents8(startAddress, endAddress, (short) value);
				break;
			case 2:
				Globals.gGdb.fillContents16(startAddress, endAddress, (int) value);
				break;
			case 4:
				Globals.gGdb.fillContents32(startAddress, endAddress, value);
				break;
			}
		}
		catch (ConnectionBusyException ex)
		{
			// A busy connection is only logged. The user gets no message box, and the fields keep
			// their contents.
			Logger.warning("Could not perform memory fill operation. (" + ex + ")");
		}
		catch (IllegalArgumentException ex)
		{
			// A misaligned or reversed range: the memory check has logged it; shown here like the
			// field errors above.
			JOptionPane.showMessageDialog(MemoryFillDialog.this, ex.getMessage(), "Memory Fill", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * These fields are created in initComponents and read by the button handler and the event
	 * callbacks.
	 */
	JButton btnFill;
	JComboBox cbFillType;
	JSeparator sep;
	JTextField txtEndAddr;
	JTextField txtStartAddr;
	JTextField txtValue;
}
