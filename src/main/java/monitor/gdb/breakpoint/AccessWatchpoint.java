/*
 * Access watchpoint on one 4-byte word, set and cleared on the target with the GDB remote protocol
 * Z4/z4 packets.
 */
package monitor.gdb.breakpoint;

import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.GDBConnection;
import monitor.gdb.Registers;

public class AccessWatchpoint extends Breakpoint {

    private static final int WORD_SIZE = 4;

    public AccessWatchpoint(long address) {
        super(address);
    }

    @Override
    public Breakpoints.Type getType() {
        return Breakpoints.Type.ACCESS;
    }

    @Override
    protected boolean internalEnabled(boolean enabled, GDBConnection gdbConn) throws ConnectionBusyException {
        // Builds Z4,<address>,4 to set or z4,<address>,4 to clear. Only an exact OK reply counts
        // as success, so any other reply leaves the enabled flag unchanged.
        String command = enabled ? "Z4," : "z4,";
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
