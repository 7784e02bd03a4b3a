/*
 * Builds the tooltip for a register operand in the disassembly view. When the GDB connection is
 * ready, it reads the register's current value and formats it in the number format chosen in the
 * register window; otherwise it returns null, meaning no tooltip.
 */
package monitor.ui.view.disassembly;

import monitor.Globals;
import monitor.Util;
import monitor.ui.RegisterWindow;

class RegisterHoverable extends Hoverable {

    public RegisterHoverable(int left, int width, int regId) {
        super(left, width);

        this.regId = regId;
    }

    @Override
    public String getToolTipText() {
        if (Globals.gGdb.isReady()) {
            long value = Globals.gGdb.getRegisterValue(regId);
            RegisterWindow registerWindow = (RegisterWindow)Globals.gWindowFactory.getWindow(RegisterWindow.class.getName());
            switch (registerWindow.getValueFormat()) {
                case UNSIGNED_DECIMAL:
                    return String.valueOf(value);
                case SIGNED_DECIMAL:
                    // The int cast keeps only the low 32 bits, so a value of 0xFFFFFFFF shows as
                    // -1. A format not matched by any case falls through to null below.
                    return String.valueOf((int)value);
                case OCTAL:
                    return "0" + Util.longToOctal(value, 11);
                case HEXADECIMAL:
                    return "0x" + Util.longToHex(value, 8);
                case BINARY:
                    return "0b" + Util.longToBinary(value, 32);
            }
        }

        return null;
    }

    // Private members

    private int regId;
}
