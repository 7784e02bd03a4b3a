/*
 * Checked exception for a GDB connection already in use.
 */
package monitor.gdb;

public class ConnectionBusyException extends Exception
{
    public ConnectionBusyException() {
        super("GDB connection is busy. Please try again in a few moments.");
    }
}
