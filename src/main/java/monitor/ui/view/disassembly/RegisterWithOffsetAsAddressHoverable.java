/*
 * Builds the tooltip for a register-plus-offset memory operand. It reads the register, adds the
 * signed offset, and shows the address expression with the 1, 2 or 4 bytes stored at that address.
 * It returns null when GDB isn't ready or the connection is busy; a misaligned half-word or
 * full-word address gives a message instead of a value.
 */
package monitor.ui.view.disassembly;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.gdb.ConnectionBusyException;

public class RegisterWithOffsetAsAddressHoverable extends Hoverable {

    public RegisterWithOffsetAsAddressHoverable(int left, int width, int regId, int offset, int memSize) {
        super(left, width);

        this.regId = regId;
        this.offset = offset;
        this.memSize = memSize;
    }

    @Override
    public String getToolTipText() {
        if (Globals.gGdb.isReady()) {
            long baseAddress = Globals.gGdb.getRegisterValue(regId);
            long address = baseAddress + offset;

            // The offset is printed as its magnitude after an explicit sign, so an offset of -8
            // appears as " - 0x" followed by the hex of 8, not as a negative hex number.
            String addressStr = "0x" + Util.longToHex(baseAddress, 8) + (offset < 0 ? " - " : " + ")
                    + "0x" + Util.intToHex(Math.abs(offset), 0);

            String memValue = null;

            try {
                switch (memSize) {
                    case 1:
                        // The mask keeps only the low eight bits of the value read.
                        memValue = Util.intToHex(Globals.gGdb.getContent8Quick(address) &0xff, 2);
                        break;
                    case 2:
                        // A half-word read needs an even address; for example, 0x1003 has bit 0
                        // set and is rejected here before any memory is read.
                        if ((address & 1L) != 0) {
                            return addressStr + " not aligned on half-word boundary";
                        }

                        memValue = Util.intToHex(Globals.gGdb.getContent16Quick(address), 4);
                        break;
                    case 4:
                        if ((address & 3L) != 0) {
                            return addressStr + " not aligned on full-word boundary";
                        }

                        memValue = Util.longToHex(Globals.gGdb.getContent32Quick(address), 8);
                        break;
                    default:
                        Logger.error("ERROR: Invalid memory size (" + memSize + ").");
                        break;
                }
            } catch (ConnectionBusyException e) {
                // When the connection is busy, no tooltip is shown rather than waiting for the
                // read.
                return null;
            }

            return addressStr + ": 0x" + memValue;
        }

        return null;
    }

    // Private members

    private int regId;
    private int offset;
    private int memSize;

}
