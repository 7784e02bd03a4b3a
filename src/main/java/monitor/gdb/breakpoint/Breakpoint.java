/*
 * Base for every breakpoint and watchpoint kind: it holds the address, the enabled flag and a
 * condition expression. Target commands and hit detection are left to subclasses through
 * internalEnabled and internalTest. Breakpoints drives it through setEnabled and test, and the
 * flag changes only inside setEnabled.
 */
package monitor.gdb.breakpoint;

import monitor.gdb.ConnectionBusyException;
import monitor.gdb.Expression;
import monitor.gdb.GDB;
import monitor.gdb.GDBConnection;
import monitor.gdb.Registers;

public abstract class Breakpoint implements Comparable<Breakpoint> {

    protected final long address;
    /**
     * Starts false, so a new breakpoint does nothing until setEnabled succeeds. It changes only
     * when the subclass reports that the target accepted the command.
     */
    private boolean enabled;
    private Expression condition;

    public Breakpoint(long address) {
        this.address = address;
        this.enabled = false;
        this.condition = new Expression();
    }

    public long getAddress() {
        return address;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Orders by address alone, so breakpoints of different kinds at the same address compare
     * equal. Comparing directly avoids the overflow that narrowing a long difference to int could
     * cause.
     */
    public int compareTo(Breakpoint b) {
        if (getAddress() < b.getAddress()) {
            return -1;
        }
        if (getAddress() > b.getAddress()) {
            return 1;
        }
        return 0;
    }

    public Expression getCondition() {
        return condition;
    }

    public abstract Breakpoints.Type getType(); // implemented by all derived classes

    boolean setEnabled(boolean enabled, GDBConnection gdbConn) throws ConnectionBusyException {
        // Asking for the state already held returns true without sending any target command.
        if (this.enabled != enabled) {
            if (internalEnabled(enabled, gdbConn)) {
                this.enabled = enabled;
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    protected abstract boolean internalEnabled(boolean enabled, GDBConnection gdbConn) throws ConnectionBusyException;

    /**
     * Result of testing whether a breakpoint is hit
     */
    public static enum TestResult {
        HIT_AND_HALT, // Breakpoint was hit and the condition is met
        HIT_AND_CONTINUE, // Breakpoint was hit but the condition was not met (continue)
        NO_HIT // Breakpoint was not hit
    };

    TestResult test(GDB gdb, Registers registers) {
        // A disabled breakpoint never reports a hit, whatever internalTest would return.
        if (!isEnabled()) {
            return TestResult.NO_HIT;
        }
        if (internalTest(gdb, registers)) {
            // The condition is evaluated only after the location test passes; a false condition
            // means execution should resume.
            if (condition.evaluateCondition()) {
                return TestResult.HIT_AND_HALT;
            }
            else {
                return TestResult.HIT_AND_CONTINUE;
            }
        } else {
            return TestResult.NO_HIT;
        }
    }

    protected abstract boolean internalTest(GDB gdb, Registers registers);

}
