/*
 * Keeps one map per breakpoint kind, each keyed by address, so a kind holds at most one entry per
 * address, and keeps the target in step over the GDB connection. Adding a breakpoint creates the
 * object, asks it to enable itself on the target, stores it and then tells listeners. Removing one
 * disables it first if it is enabled, and drops it only if that worked. testBreakpoints makes the
 * stop-time decision: it inspects the instruction at the PC and chooses to halt, resume or ignore.
 * Listeners are called in registration order on the calling thread.
 */
package monitor.gdb.breakpoint;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import monitor.Logger;
import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.GDBConnection;
import monitor.gdb.Registers;
import monitor.gdb.event.BreakpointListener;
import monitor.gdb.instruction.Instruction;
import monitor.gdb.instruction.RType;

public class Breakpoints {

    /**
     * Used to disassemble the instruction at an address when an instruction breakpoint is created;
     * testBreakpoints uses its own gdb argument instead.
     */
    private GDB gdb;
    /**
     * Connection through which each breakpoint sends its enable and disable packets.
     */
    private GDBConnection gdbConn;
    private HashMap<Long, Breakpoint> instrBreakpointMap;
    private HashMap<Long, Breakpoint> writeWatchpointMap;
    private HashMap<Long, Breakpoint> readWatchpointMap;
    private HashMap<Long, Breakpoint> accessWatchpointMap;

    /**
     * Listeners must not add or remove listeners from inside a callback, since Vector's fail-fast
     * iterator may then throw ConcurrentModificationException.
     */
    private Vector<BreakpointListener> breakpointListeners; // Event listeners for breakpoints

    public Breakpoints(GDB gdb, GDBConnection gdbConn) {
        this.gdb = gdb;
        this.gdbConn = gdbConn;
        instrBreakpointMap = new HashMap<Long, Breakpoint>();
        writeWatchpointMap = new HashMap<Long, Breakpoint>();
        readWatchpointMap = new HashMap<Long, Breakpoint>();
        accessWatchpointMap = new HashMap<Long, Breakpoint>();
        breakpointListeners = new Vector<BreakpointListener>();
    }

    /**
     * Checks in order: a forced halt, a software break instruction at the PC, then an instruction
     * breakpoint at the PC. The first check that applies decides the result. When
     * includeWatchpoints is true and nothing else decided, the stop is logged as a possible
     * watchpoint and halts, because the watchpoint maps are not consulted here.
     */
    public Breakpoint.TestResult testBreakpoints(GDB gdb, Registers registers,
                                         boolean forcedHalt, boolean includeWatchpoints) {

        long curInstrAddress = registers.getValue(Registers.PC);
        Instruction breakInstr;
        try {
            // The instruction at the PC is needed both for the break-opcode check and for the
            // address shown in messages. A busy connection here is treated as an internal error
            // and rethrown unchecked.
            breakInstr = gdb.disassembleAddress(curInstrAddress);
        }
        catch (ConnectionBusyException e) {
            Logger.error("INTERNAL ERROR: ConnectionBusyException - Breakpoints.testBreakpoint!");
            throw new RuntimeException(e);
        }
        String instrAddress = Util.longToHex(breakInstr.getAddress(), 8);

        if (forcedHalt) {
            Logger.info("STOPPED: Program stopped @ " + instrAddress, Logger.BREAKPOINT_COLOR);
            return Breakpoint.TestResult.HIT_AND_HALT;
        }

        // Check for software breakpoint
        if (breakInstr instanceof RType && ((RType) breakInstr).getOpCodeExtId() == RType.OP_EXT_BREAK) {
            Logger.info("BRKPT: Software breakpoint @ " + instrAddress, Logger.BREAKPOINT_COLOR);
            return Breakpoint.TestResult.HIT_AND_HALT;
        }

        // Check for instruction breakpoint
        Breakpoint.TestResult brkptResult = Breakpoint.TestResult.NO_HIT;
        Breakpoint breakpoint = getBreakpoint(Type.INSTRUCTION, curInstrAddress);
        if (breakpoint != null) {
            // Example: an enabled breakpoint at the PC whose condition is false yields
            // HIT_AND_CONTINUE. That result is returned below before the watchpoint branch, so a
            // false condition resumes even when includeWatchpoints is set.
            brkptResult = breakpoint.test(gdb, registers);
            if (brkptResult == Breakpoint.TestResult.HIT_AND_HALT) {
                // The condition text is added to the message only when it is non-empty.
                String condition = breakpoint.getCondition().getSingleLineExpressionString();
                Logger.info("BRKPT: Instruction breakpoint @ " + instrAddress +
                            (condition.length() > 0 ? " (Condition '" + condition + "' met)" : ""),
                            Logger.BREAKPOINT_COLOR);
                return Breakpoint.TestResult.HIT_AND_HALT;
            }
        }

        // Return if a breakpoint set to HIT_AND_CONTINUE
        if (brkptResult == Breakpoint.TestResult.HIT_AND_CONTINUE) {
            return Breakpoint.TestResult.HIT_AND_CONTINUE;
        }

        // Check for watchpoint
        if (includeWatchpoints) {
            Logger.info("BREAK: Break @ " + instrAddress +
                        " (possible watchpoint).", Logger.BREAKPOINT_COLOR);
            return Breakpoint.TestResult.HIT_AND_HALT;
        }
        else {
            return Breakpoint.TestResult.NO_HIT;
        }

    }

    /**
     * Returns false for a duplicate address, when the object cannot be created, or when the
     * connection is busy. A failed enable still stores the breakpoint in the disabled state and
     * returns true.
     */
    public boolean addBreakpoint(Type type, long address) {
        switch (type) {
            case INSTRUCTION:
                return addInstructionBreakpoint(address);
            case READ:
                return addReadWatchpoint(address);
            case WRITE:
                return addWriteWatchpoint(address);
            case ACCESS:
                return addAccessWatchpoint(address);
            default:
                return false;
        }
    }

    /**
     * Returns false when nothing of that type is stored at the address.
     */
    public boolean removeBreakpoint(Type type, long address) {
        Breakpoint breakpoint = getBreakpoint(type, address);
        if (breakpoint != null) {
            return removeBreakpoint(breakpoint);
        }
        else {
            return false;
        }
    }

    /**
     * Listeners are notified whenever setEnabled returns true, including when the breakpoint was
     * already in the requested state and nothing was sent.
     */
    public boolean setBreakpointEnabled(Breakpoint breakpoint, boolean enabled) {
        try {
            if (breakpoint.setEnabled(enabled, gdbConn)) {
                breakpointEnableChanged(breakpoint.getType(), breakpoint, enabled);
                return true;
            }
            else {
                if (enabled) {
                    Logger.error("Could not enable " + breakpoint.getType().getTypeString() +
                                 " @ " + Util.longToHex(breakpoint.getAddress(), 8) + ".");
                }
                else {
                    Logger.error("Could not disable " + breakpoint.getType().getTypeString() +
                                 " @ " + Util.longToHex(breakpoint.getAddress(), 8) + ".");
                }
                return false;
            }
        }
        catch (ConnectionBusyException e) {
            Logger.warning("Could not change enabled status of breakpoint. (" + e + ")");
            return false;
        }
    }

    /**
     * Dispatches on the runtime class and removes whatever the matching map holds at that address,
     * which need not be the object passed in. An unrecognised subclass returns false.
     */
    public boolean removeBreakpoint(Breakpoint breakpoint) {
        if (breakpoint instanceof InstructionBreakpoint) {
            return removeInstructionBreakpoint(breakpoint.getAddress());
        }
        else if (breakpoint instanceof WriteWatchpoint) {
            return removeWriteWatchpoint(breakpoint.getAddress());
        }
        else if (breakpoint instanceof ReadWatchpoint) {
            return removeReadWatchpoint(breakpoint.getAddress());
        }
        else if (breakpoint instanceof AccessWatchpoint) {
            return removeAccessWatchpoint(breakpoint.getAddress());
        }
        else {
            return false;
        }
    }

    public boolean hasBreakpoint(Type type, long address) {
        return (getBreakpoint(type, address) != null);
    }

    /**
     * Returns null when no breakpoint of that type exists at the address.
     */
    public Breakpoint getBreakpoint(Type type, long address) {
        switch (type) {
            case INSTRUCTION:
                return instrBreakpointMap.get(address);
            case READ:
                return readWatchpointMap.get(address);
            case WRITE:
                return writeWatchpointMap.get(address);
            case ACCESS:
                return accessWatchpointMap.get(address);
            default:
                return null;
        }
    }

    /**
     * Returns the map's live values view: it reflects later adds and removes, and the map must not
     * change while the view is being iterated.
     */
    public Collection<Breakpoint> getAllBreakpoints(Type type) {
        switch (type) {
            case INSTRUCTION:
                return instrBreakpointMap.values();
            case READ:
                return readWatchpointMap.values();
            case WRITE:
                return writeWatchpointMap.values();
            case ACCESS:
                return accessWatchpointMap.values();
            default:
                return null;
        }
    }

    /**
     * typeStr is the readable name of the kind, used in log messages.
     */
    public static enum Type {
        INSTRUCTION("instruction breakpoint"),
        READ("read watchpoint"),
        WRITE("write watchpoint"),
        ACCESS("access watchpoint");

        private final String typeStr;
        private Type(String typeStr) {
            this.typeStr = typeStr;
        }
        public String getTypeString() {
            return typeStr;
        }
    };

    public void addBreakpointListener(BreakpointListener listener) {
        breakpointListeners.add(listener);
    }

    public boolean removeBreakpointListener(BreakpointListener listener) {
        return breakpointListeners.remove(listener);
    }

    /**
     * Called only after the map has been updated, so a listener that queries this object sees the
     * new state.
     */
    private void breakpointAdded(Type type, Breakpoint breakpoint) {
        Iterator<BreakpointListener> iter = breakpointListeners.iterator();
        while (iter.hasNext()) {
            iter.next().onBreakpointAdded(type, breakpoint);
        }
    }

    private void breakpointRemoved(Type type, Breakpoint breakpoint) {
        Iterator<BreakpointListener> iter = breakpointListeners.iterator();
        while (iter.hasNext()) {
            iter.next().onBreakpointRemoved(type, breakpoint);
        }
    }

    // Called when a breakpoint's enable status changes
    private void breakpointEnableChanged(Type type, Breakpoint breakpoint, boolean enabled) {
        Iterator<BreakpointListener> iter = breakpointListeners.iterator();
        while (iter.hasNext()) {
            iter.next().onBreakpointEnableChanged(type, breakpoint, enabled);
        }
    }

    private boolean addInstructionBreakpoint(long address) {
        if (instrBreakpointMap.containsKey(address)) {
            return false;
        }
        try {
            // The instruction at the address is disassembled and kept with the breakpoint. A busy
            // connection here aborts before anything is stored.
            Breakpoint breakpoint = new InstructionBreakpoint(address, gdb.disassembleAddress(address));
            // A failed enable is only logged; the breakpoint is still stored and reported as
            // added, in the disabled state.
            if (!breakpoint.setEnabled(true, gdbConn)) {
                Logger.error("Could not add " + breakpoint.getType().getTypeString() +
                             " @ " + Util.longToHex(address, 8) + ". Breakpoint disabled.");
            }
            instrBreakpointMap.put(address, breakpoint);
            breakpointAdded(Type.INSTRUCTION, breakpoint);
            return true;
        }
        catch (ConnectionBusyException e) {
            Logger.warning("Could not add instruction breakpoint. (" + e + ")");
            return false;
        }
    }

    private boolean addWriteWatchpoint(long address) {
        return addWatchpoint(Type.WRITE, address, writeWatchpointMap, WriteWatchpoint.class);
    }

    private boolean addReadWatchpoint(long address) {
        return addWatchpoint(Type.READ, address, readWatchpointMap, ReadWatchpoint.class);
    }

    private boolean addAccessWatchpoint(long address) {
        return addWatchpoint(Type.ACCESS, address, accessWatchpointMap, AccessWatchpoint.class);
    }

    @SuppressWarnings("unchecked")
    private boolean addWatchpoint(Type type, long address, HashMap<Long, Breakpoint> map, Class<?> watchpointClass) {
        if (map.containsKey(address)) {
            return false;
        }
        Breakpoint breakpoint;
        try {
            // Builds the watchpoint through the class's constructor that takes a long address,
            // which the class passed in must provide. Any reflection failure returns false and
            // stores nothing.
            breakpoint = ((Class<Breakpoint>) watchpointClass).getDeclaredConstructor(long.class).newInstance(address);
        } catch (Exception e) {
            Logger.error("ERROR: addWatchpoint - exception creating watchpoint object (" + "(" + e + ")" + ")");
            return false;
        }
        try {
            // As with instruction breakpoints, a failed enable leaves a stored but disabled
            // watchpoint and still returns true.
            if (!breakpoint.setEnabled(true, gdbConn)) {
                Logger.error("Could not add " + type.getTypeString() +
                             " @ " + Util.longToHex(address, 8) + ". Watchpoint disabled.");
            }
            map.put(address, breakpoint);
            breakpointAdded(type, breakpoint);
            return true;
        }
        catch (ConnectionBusyException e) {
            Logger.warning("Could not add watchpoint. (" + e + ")");
            return false;
        }
    }

    private boolean removeInstructionBreakpoint(long address) {
        Breakpoint breakpoint = instrBreakpointMap.get(address);
        if (breakpoint == null) {
            return false;
        }
        else {
            try {
                // Only an enabled breakpoint needs a target command. If disabling fails, the
                // breakpoint stays in the map and stays enabled, so the map keeps matching the
                // target.
                if (breakpoint.isEnabled() && !breakpoint.setEnabled(false, gdbConn)) {
                    Logger.error("Could not remove " + breakpoint.getType().getTypeString() +
                                 " @ " + Util.longToHex(address, 8) + ".");
                    return false;
                }
                instrBreakpointMap.remove(address);
                breakpointRemoved(Type.INSTRUCTION, breakpoint);
                return true;
            }
            catch (ConnectionBusyException e) {
                Logger.warning("Could not remove instruction breakpoint. (" + e + ")");
                return false;
            }
        }
    }

    private boolean removeWriteWatchpoint(long address) {
        return removeWatchpoint(Type.WRITE, address, writeWatchpointMap);
    }

    private boolean removeReadWatchpoint(long address) {
        return removeWatchpoint(Type.READ, address, readWatchpointMap);
    }

    private boolean removeAccessWatchpoint(long address) {
        return removeWatchpoint(Type.ACCESS, address, accessWatchpointMap);
    }

    /**
     * Follows the same rules as removeInstructionBreakpoint, applied to the given map and type.
     */
    private boolean removeWatchpoint(Type type, long address, HashMap<Long, Breakpoint> map) {
        Breakpoint breakpoint = map.get(address);
        if (breakpoint == null) {
            return false;
        }
        else {
            try {
                if (breakpoint.isEnabled() && !breakpoint.setEnabled(false, gdbConn)) {
                    Logger.error("Could not remove " + type.getTypeString() +
                                 " @ " + Util.longToHex(address, 8) + ".");
                    return false;
                }
                map.remove(address);
                breakpointRemoved(type, breakpoint);
                return true;
            }
            catch (ConnectionBusyException e) {
                Logger.warning("Could not remove watchpoint. (" + e + ")");
                return false;
            }
        }
    }

}
