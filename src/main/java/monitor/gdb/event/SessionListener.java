/*
 * Callbacks for GDB session start, end and clear; the end callback returns a boolean result.
 */
package monitor.gdb.event;

import monitor.gdb.GDB;

public interface SessionListener {

  public void onGDBSessionStart(GDB gdb);

  public boolean onGDBSessionEnd(GDB gdb);

  public void onGDBSessionClear();

}
