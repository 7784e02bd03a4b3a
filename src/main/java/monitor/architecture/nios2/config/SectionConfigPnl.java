package monitor.architecture.nios2.config;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Placement of one linker section (.text or .data): the memory device it goes to and its start
 * offset inside that device, in hex. The devices are shown by their toString().
 */
class SectionConfigPnl extends JPanel {

	private static final long serialVersionUID = 1L;

	JComboBox<Object> cbMemoryDevice;
	JTextField txtStartOffset;
	private JLabel lblMemoryDevice;
	private JLabel lblStartOffset;

	public SectionConfigPnl() {
		initComponents();
	}

	/** Shows the section's name (e.g. ".text") as the panel's caption. */
	public void setSectionName(String name) {
		setBorder(BorderFactory.createTitledBorder(name + " section"));
	}

	/** Enables or disables the panel together with its controls. */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		lblMemoryDevice.setEnabled(enabled);
		cbMemoryDevice.setEnabled(enabled);
		lblStartOffset.setEnabled(enabled);
		txtStartOffset.setEnabled(enabled);
	}

	/** Offers the given devices, the first one selected. */
	public void setMemoryDevices(List<?> devices) {
		cbMemoryDevice.removeAllItems();
		for (Object device : devices)
			cbMemoryDevice.addItem(device);
		if (cbMemoryDevice.getItemCount() > 0)
			cbMemoryDevice.setSelectedIndex(0);
	}

	public void clearMemoryDevices() {
		cbMemoryDevice.removeAllItems();
	}

	/**
	 * Selects the device when it is offered; otherwise (also for null) a device stays selected:
	 * the one selected before, or the first.
	 */
	public void setMemoryDevice(Object device) {
		if (device != null)
			cbMemoryDevice.setSelectedItem(device);
		if (cbMemoryDevice.getSelectedIndex() < 0 && cbMemoryDevice.getItemCount() > 0)
			cbMemoryDevice.setSelectedIndex(0);
	}

	/** The selected device, or null when none is offered. */
	public Object getMemoryDevice() {
		return cbMemoryDevice.getSelectedItem();
	}

	/** Sets the start offset as hex digits without prefix. */
	public void setStartOffset(String hex) {
		txtStartOffset.setText(hex);
	}

	/** The start offset as typed (hex digits expected), without surrounding white space. */
	public String getStartOffset() {
		return txtStartOffset.getText().trim();
	}

	private void initComponents() {
		lblMemoryDevice = new JLabel("Memory device:");
		cbMemoryDevice = new JComboBox<Object>();
		lblStartOffset = new JLabel("Start offset (hex):");
		txtStartOffset = new JTextField("0");
		lblMemoryDevice.setLabelFor(cbMemoryDevice);
		lblStartOffset.setLabelFor(txtStartOffset);

		// A blank caption, so the dialog packs with room for the section name.
		setBorder(BorderFactory.createTitledBorder(" "));
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(lblMemoryDevice)
					.add(lblStartOffset))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(cbMemoryDevice, 0, 220, Short.MAX_VALUE)
					.add(txtStartOffset, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(lblMemoryDevice)
					.add(cbMemoryDevice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(lblStartOffset)
					.add(txtStartOffset, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}
}
