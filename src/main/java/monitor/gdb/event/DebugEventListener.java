/*
 * Callbacks that bracket single-step and continue operations; the end calls receive the new
 * registers, and continue also reports whether tracing was enabled.
 */
package monitor.gdb.event;

import monitor.gdb.GDB;
import monitor.gdb.Registers;

public interface DebugEventListener {

  public void onSingleStepStart(GDB gdb);

  public void onSingleStepEnd(GDB gdb, Registers newRegisters);

  public void onContinueStart(GDB gdb);

  public void onContinueEnd(GDB gdb, Registers newRegisters, boolean traceEnabled);

}
