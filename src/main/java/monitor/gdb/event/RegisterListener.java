/*
 * Callback receiving a register set, the changed index, and its old and new values.
 */
package monitor.gdb.event;

import monitor.gdb.Registers;

public interface RegisterListener {

  public void onRegisterValueChanged(Registers register, int registerIndex, long oldValue, long newValue);

}
