package monitor.architecture.nios2.config;

/**
 * A Nios II system configuration: the JTAG cable, the system's PTF file, the memory devices
 * ("module/slave") and start offsets of the .text and .data sections, and the JTAG UART module
 * used as terminal (null for none).
 */
public class SystemConfig {

	private String cable;
	private PTFFile systemPTF;
	private String textMemoryDevice;
	private long textMemoryStartOffset;
	private String dataMemoryDevice;
	private long dataMemoryStartOffset;
	private String terminalDevice;

	public PTFFile getSystemPTF() {
		return systemPTF;
	}

	/**
	 * @throws IllegalArgumentException when ptf is null or describes no SYSTEM
	 */
	public void setSystemPTF(PTFFile ptf) {
		if (ptf == null)
			throw new IllegalArgumentException("No system PTF file");
		if (ptf.getSystemNode() == null)
			throw new IllegalArgumentException(ptf.getFileName() + " has no SYSTEM section");
		systemPTF = ptf;
	}

	public String getCable() {
		return cable;
	}

	public void setCable(String cable) {
		this.cable = cable;
	}

	public String getTextMemoryDevice() {
		return textMemoryDevice;
	}

	public void setTextMemoryDevice(String textMemoryDevice) {
		this.textMemoryDevice = textMemoryDevice;
	}

	public long getTextMemoryStartOffset() {
		return textMemoryStartOffset;
	}

	public void setTextMemoryStartOffset(long textMemoryStartOffset) {
		this.textMemoryStartOffset = textMemoryStartOffset;
	}

	public String getDataMemoryDevice() {
		return dataMemoryDevice;
	}

	public void setDataMemoryDevice(String dataMemoryDevice) {
		this.dataMemoryDevice = dataMemoryDevice;
	}

	public long getDataMemoryStartOffset() {
		return dataMemoryStartOffset;
	}

	public void setDataMemoryStartOffset(long dataMemoryStartOffset) {
		this.dataMemoryStartOffset = dataMemoryStartOffset;
	}

	public String getTerminalDevice() {
		return terminalDevice;
	}

	public void setTerminalDevice(String terminalDevice) {
		this.terminalDevice = terminalDevice;
	}
}
