/*
 * Callbacks that deliver terminal output one character at a time or as parsed commands.
 */
package monitor.gdb.event;

import monitor.gdb.terminal.Command;

public interface TerminalListener {

	public void onTerminalChar(char c);

	public void onTerminalCommand(Command command);
	
}
