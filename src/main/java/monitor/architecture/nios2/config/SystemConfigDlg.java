/*
 * Runs the Nios II system configuration dialog, which collects a cable, a PTF system description
 * file, a memory device and start offset for each of the .text and .data sections, and an optional
 * terminal device into a SystemConfig. A loaded PTFFile is wrapped in a SystemConfig, then its
 * MODULE/SLAVE tree is walked to build MemoryDevice entries for both section panels and JTAG UART
 * module names for the terminal combo box. The sysConfig field is the shared state: every failed
 * load or extraction sets it to null, and Ok then closes with OK but writes nothing. Cable names
 * are queried on a background daemon thread that posts its UI changes to the event dispatch
 * thread. Callers construct the dialog, call showDialog, and read getSystemConfig after an OK
 * result.
 */
package monitor.architecture.nios2.config;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile.NodeInfo;
import monitor.misc.FileExtensionFilter;
import monitor.misc.Tree;
import monitor.ui.components.FileChooser;

public class SystemConfigDlg extends javax.swing.JDialog {
	
	
	/**
	 * Result returned by showDialog; stays CANCEL unless the Ok handler reaches its end.
	 */
	public enum DlgAction { OK, CANCEL }
	
	/**
	 * The Architecture given to the constructor, cast to Nios2; used only to query the cable list
	 * and clear its cache.
	 */
	private Nios2 nios2;
	private DlgAction dlgActionTaken;
	private JFileChooser ptfFileChooser;
	/**
	 * Configuration being edited; null means no valid PTF file is loaded. Each load and extraction
	 * failure path sets it back to null.
	 */
	private SystemConfig sysConfig;
	
	/**
	 * Devices from the last successful extraction, shared by both section panels and searched by
	 * findMemoryDeviceByName.
	 */
	private List<MemoryDevice> memoryDevices;

	
	/**
	 * Class to store Memory device information.
	 */
	private static class MemoryDevice
	{
		/**
		 * Built as module name, a slash, then slave name in extractMemoryDevice; saved
		 * configurations refer to a device by this exact string.
		 */
		public final String   name;
    	public final long     startAddress;
    	public final long     size;
    	
    	public MemoryDevice(String name, long startAddress, long size) {
    		this.name = name;
			this.startAddress = startAddress;
			this.size = size;
		}
    	
    	/**
    	 * Label shown in the section panels; the end address is the last byte, startAddress + size
    	 * - 1, so a device at 0x1000 with size 0x100 ends at 0x10FF.
    	 */
    	public String toString() {
    		return name + " (" + Util.longToHex(startAddress, 0) + "h - " +
    			Util.longToHex(startAddress + size - 1, 0) + "h)"; 
    	}
	}
	
	/**
	 * Queries the cable names on the thread that runs it, and posts every Swing change through
	 * invokeLater so the dialog stays responsive during a slow query.
	 */
	private class CableEnumerationThread implements Runnable
	{
		/**
		 * Component whose cursor shows the wait state; the dialog passes itself.
		 */
		private Component comp;
		
		public void run() {
			// Captured before the first posted task can set the wait cursor, so the restore at the
			// end brings back the earlier cursor.
			final Cursor currentCursor = comp.getCursor();
			// Disabling Refresh and Ok keeps the user from confirming or starting a second query
			// while the list only holds the placeholder.
			SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				btnRefresh.setEnabled(false);
    				btnOk.setEnabled(false);
    				cbCables.removeAllItems();
    				cbCables.addItem("Querying...");
    				cbCables.setEnabled(false);
    				comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    			}
    		});
			// Blocking call kept off the event dispatch thread; Refresh calls clearCache on the
			// object returned by nios2.getCableStrings() before starting a new run.
			final String[] strs = nios2.getCableStrings().getCableStrings();
			// invokeLater runs tasks in the order posted, so this task always follows the
			// disabling task above.
			SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				cbCables.removeAllItems();
    				for (int i = 0; i < strs.length; i++) {
						cbCables.addItem(strs[i]);
					}
    				btnRefresh.setEnabled(true);
    				btnOk.setEnabled(true);
    				cbCables.setEnabled(true);
    				comp.setCursor(currentCursor);
    				// sysConfig is read here on the event thread, so it reflects any PTF loaded
    				// while the query ran; for a non-editable combo box, a cable name not in the
    				// list leaves the selection unchanged.
    				if (sysConfig != null && sysConfig.getCable() != null) {
    					cbCables.setSelectedItem(sysConfig.getCable());
    				}
    			}
			});
		}
		
		public CableEnumerationThread(Component comp) {
			this.comp = comp;
		}
	}

    /**
     * arch must be a Nios2 or the cast below throws ClassCastException, and parent must be
     * non-null because its bounds are used for centering.
     */
    public SystemConfigDlg(Frame parent, boolean modal, Architecture arch, SystemConfig curSysConfig) {
        super(parent, modal);
        initComponents();
        
        nios2 = (Nios2)arch;
        
        // Start cable enumeration thread
        startCableEnumerationThread();
        
        // Center and constrain window bounds
        Rectangle parentRect = parent.getBounds();
        Rectangle thisRect   = this.getBounds();
        // Centers on the parent: a parent at x 100 with width 800 and a dialog of width 400 gives
        // x = (800 - 400) / 2 + 100 = 300.
        thisRect.x = (parentRect.width  - thisRect.width ) / 2 + parentRect.x;
        thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
        this.setBounds(thisRect);
        // The packed size from initComponents becomes the minimum size.
        this.setMinimumSize(thisRect.getSize());
        // Width may grow but is pushed back up to the minimum when shrunk below it; height is
        // always reset to the minimum, so only horizontal resizing sticks.
        this.addComponentListener(new ComponentAdapter() {
        	public void componentResized(ComponentEvent e) {
        		Dimension newSize = e.getComponent().getSize();
        		Dimension minSize = e.getComponent().getMinimumSize();
        		if (newSize.width < minSize.width) { newSize.width = minSize.width; }
        		newSize.height = minSize.height;
        		e.getComponent().setSize(newSize);
        	}
        });
        
		// Initialize PTF file chooser        
        ptfFileChooser = new FileChooser();
        ptfFileChooser.addChoosableFileFilter(
			new FileExtensionFilter("System description file (*.ptf)", "ptf"));
        ptfFileChooser.setAcceptAllFileFilterUsed(true);
        // Makes the first filter in the chooser's list the active one.
        ptfFileChooser.setFileFilter(ptfFileChooser.getChoosableFileFilters()[0]);
        ptfFileChooser.setDialogTitle("Select system description file");
        ptfFileChooser.setApproveButtonText("Select");
        ptfFileChooser.setMultiSelectionEnabled(false);

        // Initialize section panels and load the current configuration
        textSection.setSectionName(".text");
        // Both section panels stay disabled until memory devices have been extracted.
        textSection.setEnabled(false);
        dataSection.setSectionName(".data");
        dataSection.setEnabled(false);
        sysConfig = curSysConfig;
        // Devices are re-extracted from the PTFFile already held by the given config, and its
        // saved choices are then restored into the controls.
        if (sysConfig != null) {
        	txtSysPTF.setText(sysConfig.getSystemPTF().getFileName());
        	if (extractAndLoadMemoryDevices()) {
        		// findMemoryDeviceByName returns null when the saved name is no longer among the
        		// extracted devices, and that null is passed to the panel; offsets are shown as
        		// hex text.
        		textSection.setMemoryDevice(findMemoryDeviceByName(sysConfig.getTextMemoryDevice()));
        		textSection.setStartOffset(Util.longToHex(sysConfig.getTextMemoryStartOffset(), 0));
	            dataSection.setMemoryDevice(findMemoryDeviceByName(sysConfig.getDataMemoryDevice()));
	            dataSection.setStartOffset(Util.longToHex(sysConfig.getDataMemoryStartOffset(), 0));
        	}
        	// A failed memory extraction has cleared sysConfig.
        	if (sysConfig != null && extractAndLoadTerminalDevices()) {
	            if (sysConfig.getTerminalDevice() != null) {
	            	cbTerminalDevice.setSelectedItem(sysConfig.getTerminalDevice());
	            } else {
	            	cbTerminalDevice.setSelectedIndex(0);
	            }
        	}
        }
    }

    /**
     * Resetting to CANCEL first makes a close through the window frame (DISPOSE_ON_CLOSE) report
     * CANCEL; when the dialog is modal, setVisible blocks until dispose is called.
     */
    public DlgAction showDialog() {
    	dlgActionTaken = DlgAction.CANCEL;
    	setVisible(true);
    	return dlgActionTaken;
    }
    
    /**
     * Null when no valid PTF is loaded. Unless Load replaced it, this is the same object passed to
     * the constructor, so Ok writes into the caller's object.
     */
    public SystemConfig getSystemConfig() {
    	return sysConfig;
    }
    
    /**
     * A new thread per call; as a daemon it does not keep the JVM alive if a query is still
     * pending when the application exits.
     */
    private void startCableEnumerationThread() {
    	Thread thread = new Thread(new CableEnumerationThread(this));
    	thread.setDaemon(true);
    	thread.start();
    }
    
    /**
     * Precondition: sysConfig is non-null and holds a parsed PTF. Walks MODULE, then SLAVE, then
     * SYSTEM_BUILDER_INFO children of the system node.
     */
    private List<MemoryDevice> extractMemoryDevices() throws PTFFile.ParseException {
    	PTFFile ptfFile = sysConfig.getSystemPTF();
    	Tree.Node<NodeInfo> sysNode = ptfFile.getSystemNode();
    	Vector<MemoryDevice> memoryDevices = new Vector<MemoryDevice>();
    	
    	// Find all slave devices which have a System_Builder_Info node that specifies
    	// they are memory devices and that are mastered by at least one master
    	// (the Nios II CPU module itself is skipped).
    	List<Tree.Node<NodeInfo>> moduleNodes = sysNode.value.getChildNodesOfType("MODULE");
    	Iterator<Tree.Node<NodeInfo>> moduleIter = moduleNodes.iterator();
    	while (moduleIter.hasNext()) {
    		NodeInfo moduleNodeInfo = moduleIter.next().value;
    		List<Tree.Node<NodeInfo>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
    		Iterator<Tree.Node<NodeInfo>> slaveIter = slaveNodes.iterator();
    		while (slaveIter.hasNext()) {
    			NodeInfo slaveNodeInfo = slaveIter.next().value;
    			List<Tree.Node<NodeInfo>> sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
    			// More than one SYSTEM_BUILDER_INFO fails the whole extraction; none at all just
    			// skips that slave.
    			if (sysBuilderInfoNodes.size() > 1) {
    				throw new PTFFile.ParseException("More than one SYSTEM_BUILDER_INFO node associated with SLAVE.");
    			} else if (sysBuilderInfoNodes.size() == 1)	{
    				// Found a unique system builder info node - check if device is a memory device
    				NodeInfo sysBuilderInfo = sysBuilderInfoNodes.get(0).value;
    				// Is_Memory_Device must be exactly "1" (the constant-first equals also copes
    				// with a missing property), at least one MASTERED_BY child must exist, and the
    				// module class must not be altera_nios2.
    				if (("1".equals(sysBuilderInfo.getPropertyValue("Is_Memory_Device"))) &&
    					(sysBuilderInfo.getChildNodesOfType("MASTERED_BY").size() > 0) &&
    					(!("altera_nios2".equals(moduleNodeInfo.getPropertyValue("class"))))) {
    						// Found memory device - get info and add it
    						memoryDevices.add(extractMemoryDevice(moduleNodeInfo, slaveNodeInfo, sysBuilderInfo));	
    					}
    			}
    		}
    	}
    	
    	// Devices come back in file order; an empty list is a success, not an error.
    	return memoryDevices;
    }
    
    /**
     * Size comes from the data width in bits and the address port width; the name is
     * "module/slave".
     */
    private MemoryDevice extractMemoryDevice(NodeInfo moduleInfo, 
    	NodeInfo slaveInfo, NodeInfo sysBuilderInfo) throws PTFFile.ParseException	
    {
    	// Extract base address and data width
		String baseAddressStr = sysBuilderInfo.getPropertyValue("Base_Address");
		String dataWidthStr   = sysBuilderInfo.getPropertyValue("Data_Width");
		long baseAddress;
		// Drops the first two characters before hex parsing; a missing or too short value throws,
		// and the catch turns any such exception into a ParseException.
		try { baseAddress = Util.hexToLong(baseAddressStr.substring(2)); }
		catch (Exception e) {
			throw new PTFFile.ParseException("Error extracting memory" +
				" device base address. (" + e + ")");
		}
		int dataWidth;
		try { dataWidth = Integer.parseInt(dataWidthStr); }
		catch (Exception e) {
			throw new PTFFile.ParseException("Error extracting memory" +
				" device data width. (" + e + ")");
		}
		
		// Extract address port width
		List<Tree.Node<NodeInfo>> portWiringNodes = 
			slaveInfo.getChildNodesOfType("PORT_WIRING");
		// Exactly one PORT_WIRING child is required; zero fails here too.
		if (portWiringNodes.size() != 1) { 
			throw new PTFFile.ParseException("More than " +
				"one PORT_WIRING node associated with SLAVE.");
		}
		NodeInfo portWiringInfo = portWiringNodes.get(0).value;
		int addressPortWidth = -1;
		List<Tree.Node<NodeInfo>> portNodes = portWiringInfo.getChildNodesOfType("PORT");
		Iterator<Tree.Node<NodeInfo>> portIter = portNodes.iterator();
		// -1 marks "not found yet"; the loop stops at the first PORT whose type is "address",
		// ignoring any later ones.
		while ((addressPortWidth < 0) && portIter.hasNext()) {
			NodeInfo portInfo = portIter.next().value;
			String portType = portInfo.getPropertyValue("type");
			if ("address".equals(portType)) {
				try {
					// A missing width property also lands in the catch, since
					// Integer.parseInt(null) throws NumberFormatException.
					addressPortWidth = 
						Integer.parseInt(portInfo.getPropertyValue("width"));
				} catch (NumberFormatException e) {
					throw new PTFFile.ParseException("Invalid address port width string.");
				}
			}
		}
		if (addressPortWidth < 0) {
			throw new PTFFile.ParseException("Error extracting address port width " +
				"from memory device.");
		}
		
		// Bytes per word times the number of words: data width 32 and address width 10 give 4 *
		// 1024 = 4096 bytes. The long shift avoids int overflow for widths of 31 or more, and
		// integer division drops a partial byte, so a 12-bit width counts as 1 byte.
		long memSize = (dataWidth / 8) * (1L << addressPortWidth);
		return new MemoryDevice(moduleInfo.getName() + "/" + slaveInfo.getName(), 
			baseAddress, memSize);
    }
    
    /**
     * Precondition as for extractMemoryDevices; collects the names of modules whose class is
     * altera_avalon_jtag_uart, in file order.
     */
    private List<String> extractTerminalDevices() throws PTFFile.ParseException {
    	PTFFile ptfFile = sysConfig.getSystemPTF();
    	Tree.Node<NodeInfo> sysNode = ptfFile.getSystemNode();
    	Vector<String> terminalDevices = new Vector<String>();
    	
    	// Find all modules with an avalon_jtag_slave technology
    	List<Tree.Node<NodeInfo>> moduleNodes = sysNode.value.getChildNodesOfType("MODULE");
    	Iterator<Tree.Node<NodeInfo>> moduleIter = moduleNodes.iterator();
    	while (moduleIter.hasNext()) {
    		NodeInfo moduleNodeInfo = moduleIter.next().value;
    		// Check for altera_avalon_jtag_uart
    		String moduleClass = moduleNodeInfo.getPropertyValue("class");
    		if ((moduleClass != null) && moduleClass.equals("altera_avalon_jtag_uart")) {    			
    			try {
					// The base address is parsed only as a check and the value is discarded; a
					// missing or unparsable address fails the whole extraction.
					String baseAddrStr = moduleNodeInfo.getPropertyAt(
						"SLAVE avalon_jtag_slave\\SYSTEM_BUILDER_INFO\\Base_Address");
					 Util.hexToLong(baseAddrStr.substring(2));
				} catch (Exception e) {
					throw new PTFFile.ParseException("Error extracting base " +
						"address of JTAG UART device.");
				}
				// The module name, not the slave name, is what appears in the terminal combo box
				// and is saved in the config.
				terminalDevices.add(moduleNodeInfo.getName());
    		}
    	}
    	
    	return terminalDevices;
    }
    
    /**
     * Scans from index 1 to the first space and returns the text before it, so "ram/s1 (0h -
     * FFFh)" gives "ram/s1"; a string with no space after index 0 makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    private String extractMemoryDeviceModuleName(String memoryDeviceStr) {    	
    	// Parse module name
    	int space;
    	for (space = 1; memoryDeviceStr.charAt(space) != ' '; space++);
    	return memoryDeviceStr.substring(0, space);    	
    }
    
    /**
     * Linear search by exact name; returns null for no match or a null name. Requires
     * memoryDevices to be set, which the callers ensure by running it only after a successful
     * extraction.
     */
    private MemoryDevice findMemoryDeviceByName(String name) {
    	Iterator<MemoryDevice> devIter = memoryDevices.iterator();
        while (devIter.hasNext()) {
        	MemoryDevice memoryDevice = devIter.next();
        	if (memoryDevice.name.equals(name)) { 
        		return memoryDevice; 
        	}
        }
        return null;
    }
    
    /**
     * On failure sysConfig is cleared, an error is shown and the panels are left as they were; on
     * success both panels are enabled with the same device list.
     */
    private boolean extractAndLoadMemoryDevices() {
    	try {
			memoryDevices = extractMemoryDevices();
		} catch (PTFFile.ParseException e) {
			sysConfig = null;
			JOptionPane.showMessageDialog(this, "Error extracting memory devices." +
				" (" + e + ")", "Nios II System Configuration", 
				JOptionPane.ERROR_MESSAGE);
			return false;
		} 
		textSection.setEnabled(true);
		textSection.setMemoryDevices(memoryDevices);
		dataSection.setEnabled(true);
		dataSection.setMemoryDevices(memoryDevices);
		return true;
    }
    
    private boolean extractAndLoadTerminalDevices() {
    	List<String> terminalDevices;
    	try {
			terminalDevices = extractTerminalDevices();
		} catch (PTFFile.ParseException e) {
			sysConfig = null;
			JOptionPane.showMessageDialog(this, "Error extracting terminal devices." +
				" (" + e + ")", "Nios II System Configuration", 
				JOptionPane.ERROR_MESSAGE);
			return false;
		} 
        terminalDevices.add(0, "<none>");
        cbTerminalDevice.removeAllItems();
        Iterator<String> devIter = terminalDevices.iterator();
        while (devIter.hasNext()) {
        	cbTerminalDevice.addItem(devIter.next());
        }
        if (terminalDevices.size() > 1) {
        	cbTerminalDevice.setSelectedIndex(1);
        }
        return true;
    }
    
    /**
     * Creates the widgets, wires the buttons to their handlers and lays everything out; the packed
     * size it ends with is later used as the minimum size.
     */
    private void initComponents() {
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();
        textSection = new SectionConfigPnl();
        dataSection = new SectionConfigPnl();
        jPanel1 = new javax.swing.JPanel();
        cbCables = new javax.swing.JComboBox<String>();
        btnRefresh = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        btnLoadSysPTF = new javax.swing.JButton();
        btnBrowseSysPTF = new javax.swing.JButton();
        txtSysPTF = new javax.swing.JTextField();
        jPanel3 = new javax.swing.JPanel();
        cbTerminalDevice = new javax.swing.JComboBox<String>();

        // Closing through the window frame disposes without touching dlgActionTaken, so showDialog
        // returns CANCEL.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Nios II System Configuration");
        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setMnemonic('O');
        btnOk.setText("Ok");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Cable"));
        btnRefresh.setMnemonic('R');
        btnRefresh.setText("Refresh");
        btnRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshActionPerformed(evt);
            }
        });

        // Cable row: the combo box stretches and Refresh stays at its right.
        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(cbCables, 0, 261, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnRefresh)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(cbCables, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnRefresh))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("System description file (PTF)"));
        btnLoadSysPTF.setMnemonic('L');
        btnLoadSysPTF.setText("Load");
        btnLoadSysPTF.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadSysPTFActionPerformed(evt);
            }
        });

        btnBrowseSysPTF.setMnemonic('B');
        btnBrowseSysPTF.setText("Browse...");
        btnBrowseSysPTF.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseSysPTFActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // PTF row: the path field stretches, followed by Browse and Load.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(txtSysPTF, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnBrowseSysPTF)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnLoadSysPTF)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnLoadSysPTF)
                    .add(btnBrowseSysPTF)
                    .add(txtSysPTF, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Terminal device"));
        org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(cbTerminalDevice, 0, 340, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .add(cbTerminalDevice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Panels are stacked as cable, PTF file, .text, .data and terminal device, with Ok and
        // Cancel aligned right at the bottom.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(btnOk)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnCancel))
                    .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(textSection, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE)
                    .add(dataSection, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE)
                    .add(jPanel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(textSection, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(dataSection, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk))
                .addContainerGap())
        );
        pack();
    }

    /**
     * All state is cleared before parsing, so any failure below leaves sysConfig null and both
     * panels disabled; empty text just clears.
     */
    private void btnLoadSysPTFActionPerformed(java.awt.event.ActionEvent evt) {
        String ptfFileName = txtSysPTF.getText();
        sysConfig = null;
        textSection.setEnabled(false);
        textSection.clearMemoryDevices();
        dataSection.setEnabled(false);
        dataSection.clearMemoryDevices();
        if (ptfFileName.length() > 0) {
        	// Parse PTF file
        	PTFFile sysPTF;
        	try {
				// Reading and parsing failures are reported with separate messages.
				sysPTF = new PTFFile(ptfFileName);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, "Error reading PTF file." +
					" (" + e + ")", "Nios II System Configuration", 
					JOptionPane.ERROR_MESSAGE);
				return;
			} catch (PTFFile.ParseException e) {
				JOptionPane.showMessageDialog(this, "Error parsing PTF file." +
					" (" + e + ")", "Nios II System Configuration", 
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			sysConfig = new SystemConfig();
			try {
				// setSystemPTF may reject the file with IllegalArgumentException, which is
				// reported like a parse error.
				sysConfig.setSystemPTF(sysPTF);
			} catch(IllegalArgumentException e) {
				sysConfig = null;
				JOptionPane.showMessageDialog(this, "Error parsing PTF file." +
					" (" + e + ")", "Nios II System Configuration", 
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Each extractor shows its own error and has already cleared sysConfig; terminal
			// devices are only loaded once memory devices succeed.
			if (!extractAndLoadMemoryDevices()) { 
				sysConfig = null; 
				return; 
			}
			if (!extractAndLoadTerminalDevices()) {
				sysConfig = null;
				return;
			}
        }
    }

    /**
     * Browsing only fills the path field; the file is not loaded until Load is pressed.
     */
    private void btnBrowseSysPTFActionPerformed(java.awt.event.ActionEvent evt) {
        // Show dialog box
        switch (ptfFileChooser.showOpenDialog(this)) {
        	case JFileChooser.APPROVE_OPTION: 
        		try {
        			// getCanonicalPath can throw IOException, which is shown and leaves the field
        			// unchanged.
        			txtSysPTF.setText(ptfFileChooser.getSelectedFile().getCanonicalPath());
				} catch (IOException e) {
					JOptionPane.showMessageDialog(this, "Error retrieving file" +
						" path. (" + e + ")", "Nios II System Configuration", 
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				break;
        }
    }

    /**
     * Clearing the cache makes the new thread query the cables again.
     */
    private void btnRefreshActionPerformed(java.awt.event.ActionEvent evt) {
        nios2.getCableStrings().clearCache();
        startCableEnumerationThread();
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        dlgActionTaken = DlgAction.CANCEL; 
        this.dispose();
    }

    /**
     * Values are written into sysConfig as each check passes, so a failed check shows a message
     * and keeps the dialog open, while the fields written before it stay written.
     */
    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
    	// Check .text section entry
    	if (sysConfig != null) {
    		sysConfig.setCable((String)cbCables.getSelectedItem());
			// The panel hands back one of the MemoryDevice objects from memoryDevices, so the cast
			// holds.
			MemoryDevice textMemoryDevice = (MemoryDevice)textSection.getMemoryDevice();
			sysConfig.setTextMemoryDevice(textMemoryDevice.name);
			try {
				// The offset is parsed as hex and must be below the device size: for a 4096-byte
				// device "FFF" passes and "1000" is rejected.
				long startOffset = Util.hexToLong(textSection.getStartOffset());
				if (startOffset >= textMemoryDevice.size) {
					JOptionPane.showMessageDialog(this, "Start offset for the" +
						" .text section exceeds size of memory device.", 
						"Invalid start offset", JOptionPane.ERROR_MESSAGE);
					return;
				}
				sysConfig.setTextMemoryStartOffset(startOffset);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "Please enter a valid start" +
					" offset for the .text section.", "Nios II System Configuration", 
					JOptionPane.ERROR_MESSAGE); 
				return;
			}
			MemoryDevice dataMemoryDevice = (MemoryDevice)dataSection.getMemoryDevice();
			sysConfig.setDataMemoryDevice(dataMemoryDevice.name);
			try {
				long startOffset = Util.hexToLong(dataSection.getStartOffset());
				if (startOffset >= dataMemoryDevice.size) {
					JOptionPane.showMessageDialog(this, "Start offset for the" +
						" .data section exceeds size of memory device.", 
						"Nios II System Configuration", JOptionPane.ERROR_MESSAGE);
					return;
				}
				sysConfig.setDataMemoryStartOffset(startOffset);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "Please enter a valid start" +
					" offset for the .data section.", "Nios II System Configuration", 
					JOptionPane.ERROR_MESSAGE); 
				return;
			}
			if (cbTerminalDevice.getSelectedIndex() != 0) {
				sysConfig.setTerminalDevice((String)cbTerminalDevice.getSelectedItem());
			} else {
				sysConfig.setTerminalDevice(null);
			}
    	}
        // Reached with a null sysConfig too, so OK can come with a null getSystemConfig result.
        dlgActionTaken = DlgAction.OK; 
        this.dispose();
    }

    /**
     * Package-private widget fields, created in initComponents before any other code uses them.
     */
    javax.swing.JButton btnRefresh;
    javax.swing.JButton btnBrowseSysPTF;
    javax.swing.JButton btnCancel;
    javax.swing.JButton btnLoadSysPTF;
    javax.swing.JButton btnOk;
    javax.swing.JComboBox<String> cbCables;
    javax.swing.JComboBox<String> cbTerminalDevice;
    SectionConfigPnl dataSection;
    javax.swing.JPanel jPanel1;
    javax.swing.JPanel jPanel2;
    javax.swing.JPanel jPanel3;
    SectionConfigPnl textSection;
    javax.swing.JTextField txtSysPTF;

}
