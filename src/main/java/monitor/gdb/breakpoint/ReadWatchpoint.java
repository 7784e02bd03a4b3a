/*
 * Read watchpoint on one 4-byte word, set and cleared with the GDB remote protocol Z3/z3 packets.
 */
package monitor.gdb.breakpoint;

import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.GDBConnection;
import monitor.gdb.Registers;

public class ReadWatchpoint extends Breakpoint {

    private static final int WORD_SIZE = 4;

    public ReadWatchpoint(long address) {
        super(address);
    }

    @Override
    public Breakpoints.Type getType() {
        return Breakpoints.Type.READ;
    }

    @Override
    protected boolean internalEnabled(boolean enabled, GDBConnection gdbConn) throws ConnectionBusyException {
        // Sends Z3 to set or z3 to clear, followed by the address from Util.longToHex(address, 8)
        // and the length 4. Any reply other than exactly OK, including null, is a failure.
        String command = enabled ? "Z3," : "z3,";
        command += Util.longToHex(address, 8) + "," + WORD_SIZE;
        String response = gdbConn.sendCommand(command);
        return "OK".equals(response);
    }

    @Override
    protected boolean internalTest(GDB gdb, Registers registers) {
        // A hit is reported only when the PC equals the watched address.
        if (registers.getValue(Registers.PC) == address) {
            return true;
        }
        else {
            return false;
        }
    }

}
