package monitor.ui.view.disassembly;

import monitor.Globals;
import monitor.Util;
import monitor.ui.DisassemblyWindow;

/**
 * Clicking on this scrolls the disassembly to the instruction at the given
 * address, showing the instruction at the top of the view.
 */
class InstructionClickable extends Clickable {

	private long address;
	/**
	 * Built on first request and then cached, so the symbol is looked up only once per instance.
	 */
	private String toolTipText;
	
	/**
	 * Constructor.
	 * 
	 * @param left Left bound as pixel offset from left of line.
	 * @param width Width of the span in pixels.
	 * @param address Address of the target instruction.
	 */
	public InstructionClickable(int left, int width, long address) {
		super(left, width);
		this.address = address;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clicked() {
		try {
			DisassemblyWindow wnd = (DisassemblyWindow)Globals.gWindowFactory.getWindow(
					"monitor.ui.DisassemblyWindow");
			// An IllegalArgumentException here skips display(), so the window is not brought up.
			wnd.showInstructionAtTop(address, true);
			wnd.display();
		} catch (IllegalArgumentException e) {
			// An invalid address is ignored.
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getToolTipText() {
		if (toolTipText == null) {
			String symbol = Globals.gGdb.lookupSymbol(address);
			if (symbol != null)
				toolTipText = "Goto instruction label '" + symbol + "' (" +
				Util.longToHex(address, 8) + ")";
			else
				toolTipText = "Goto instruction address " + Util.longToHex(address, 8);
		}
		return toolTipText;
	}
	
	/**
	 * @return The address of the target instruction.
	 */
	public long getAddress() {
		return address;
	}
}
