/*
 * Callbacks that bracket a trace update, receiving the trace at the start and the new trace on
 * completion.
 */
package monitor.gdb.event;

import monitor.gdb.trace.Trace;

public interface TraceListener {

  public void onTraceUpdateStart(Trace trace);

  public void onTraceUpdateComplete(Trace newTrace);

}
