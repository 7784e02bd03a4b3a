/*
 * Instruction breakpoint on one 4-byte word, set and cleared with the GDB remote protocol Z1/z1
 * hardware breakpoint packets. It also keeps the instruction that was disassembled at its address
 * when it was created.
 */
package monitor.gdb.breakpoint;

import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.GDBConnection;
import monitor.gdb.Registers;
import monitor.gdb.instruction.Instruction;

public class InstructionBreakpoint extends Breakpoint {

    private static final int WORD_SIZE = 4;

    /**
     * Set once in the constructor and never reassigned.
     */
    private Instruction instr;

    public InstructionBreakpoint(long address, Instruction instr) {
        super(address);
        this.instr = instr;
    }

    public Instruction getInstruction() {
        return instr;
    }

    @Override
    public Breakpoints.Type getType() {
        return Breakpoints.Type.INSTRUCTION;
    }

    @Override
    protected boolean internalEnabled(boolean enabled, GDBConnection gdbConn) throws ConnectionBusyException {
        // Example: enabling sends Z1, then the address from Util.longToHex(address, 8), then ,4.
        // Only an exact OK reply counts as success.
        String command = enabled ? "Z1," : "z1,";
        command += Util.longToHex(address, 8) + "," + WORD_SIZE;
        String response = gdbConn.sendCommand(command);
        return "OK".equals(response);
    }

    @Override
    protected boolean internalTest(GDB gdb, Registers registers) {
        // A hit is reported only when the PC equals the breakpoint address.
        if (registers.getValue(Registers.PC) == address) {
            return true;
        }
        else {
            return false;
        }
    }

}
