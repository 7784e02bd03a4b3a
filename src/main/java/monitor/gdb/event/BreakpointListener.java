/*
 * Callback contract for observers of breakpoint additions, removals and enable changes; each call
 * carries the breakpoint's type alongside the breakpoint itself.
 */
package monitor.gdb.event;

import monitor.gdb.breakpoint.Breakpoint;
import monitor.gdb.breakpoint.Breakpoints;

public interface BreakpointListener {

  public void onBreakpointAdded(Breakpoints.Type type, Breakpoint breakpoint);

  public void onBreakpointRemoved(Breakpoints.Type type, Breakpoint breakpoint);

  public void onBreakpointEnableChanged(Breakpoints.Type type, Breakpoint breakpoint,
      boolean enabled);

}
