/*
 * Write watchpoint that arms or disarms itself by sending a GDB remote packet over the connection,
 * and reports a hit when the program counter equals its address.
 */
package monitor.gdb.breakpoint;

import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.GDBConnection;
import monitor.gdb.Registers;

public class WriteWatchpoint extends Breakpoint {

  public WriteWatchpoint(long address) {
    super(address);
  }

  @Override
  public Breakpoints.Type getType() {
    return Breakpoints.Type.WRITE;
  }

  @Override
  protected boolean internalEnabled(boolean enabled, GDBConnection gdbConn)
      throws ConnectionBusyException {
    // Uppercase Z2 inserts and lowercase z2 removes a write watchpoint in the GDB remote protocol;
    // both take the same address and length arguments.
    String command = (enabled ? "Z2," : "z2,");
    // address in the format addr,4
    command += Util.longToHex(this.address, 8) + "," + 4;
    String response = gdbConn.sendCommand(command);
    // Only an exact "OK" reply counts as success; an error reply or a null reply gives false.
    return ("OK".equals(response));
  }

  @Override
  protected boolean internalTest(GDB gdb, Registers registers) {
    return registers.getValue(Registers.PC) == this.address;
  }

}
