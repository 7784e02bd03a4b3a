/*
 * Callback told an address and its new value when memory changes.
 */
package monitor.gdb.event;

public interface MemoryListener {

  public void onMemoryValueChanged(long address, long value);

}
