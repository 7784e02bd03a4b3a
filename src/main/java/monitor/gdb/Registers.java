package monitor.gdb;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import monitor.Logger;
import monitor.Util;
import monitor.gdb.event.RegisterListener;

/**
 * Cache of the 39 target registers, indexed by the constants below. PC is 0, r0..r31 are 1..32,
 * and the control registers are 33..38. Alias names share slots.
 */
public class Registers
{
    private long[] values;
    /**
     * Set only by the extract methods when flagChanges is true; cleared one register at a time by
     * clearChanged.
     */
    private boolean[] changed;
    private Vector<RegisterListener> registerListeners;

    /**
     * Constructs an object for storing register values. 
     */
    public Registers() {
        values = new long[REGISTER_COUNT];
        changed = new boolean[REGISTER_COUNT];
        registerListeners = new Vector<RegisterListener>();
    }

    public long getValue(int regId) {
        // regId is not range-checked; an index outside 0..38 throws
        // ArrayIndexOutOfBoundsException.
        return values[regId];
    }

    public boolean hasChanged(int regId) {
        return changed[regId];
    }

    public void clearChanged(int regId) {
        changed[regId] = false;
    }

    /**
     * Adds a listener to this object to be notified when values change.
     * 
     * @param listener  a RegisterListener for reporting register value changes
     */
    void addRegisterListener(RegisterListener listener) {
        registerListeners.add(listener);
    }

    boolean removeRegisterListener(RegisterListener listener) {
        return registerListeners.remove(listener);
    }

    void setValue(int regId, long newValue) {
        // Only setValue notifies listeners, and only when the value differs. It never touches the
        // changed flags.
        if (values[regId] != newValue) {
            // Set the new value
            long oldValue = values[regId];
            values[regId] = newValue;
            // Notify listeners of changed value
            onRegisterValueChanged(regId, oldValue, newValue);
        }
    }

    /**
     * Parses a full register dump in GDB order: 39 registers of 8 hex digits, so at least 312
     * characters, and any extra is ignored. Listeners are not notified. Without flagChanges, the
     * old flags are left as they were.
     */
    boolean extractAllRegisterValues(String response, boolean flagChanges) {
        // Check the length of the string (8 hex digits per register)
        if (response.length() < (8 * REGISTER_COUNT)) {
            Logger.error("ERROR: Invalid register response string - insufficient length (check GDB log).");
            return false;
        }

        // Note that the GDB register order is different than the register
        // order of the actual architecture, so a mapping is used.
        int gdbRegIndex = 0;
        int strIndex = 0;
        while (gdbRegIndex < REGISTER_COUNT) {
            // Get the correct 32-bit register number from the map
            int regId = ALL_REGISTER_ORDER[gdbRegIndex];
            // Extract the next 8-digit hex value from the string
            String hexValue = response.substring(strIndex, strIndex + 8);
            // Convert to a long and reverse the endianness
            long newValue = Util.swapEndianess32(Util.hexToLong(hexValue));
            // Set the flags for the register if flagged
            if (flagChanges) {
                // Digits arrive in target byte order and are byte-swapped, e.g. "78563412" becomes
                // 0x12345678.
                changed[regId] = (newValue != values[regId]);
            }
            // Set the value of the register
            values[regId] = newValue;
            // Increment the indices & continue reading
            gdbRegIndex++;
            // strIndex always equals 8 * gdbRegIndex.
            strIndex += 8;
        }

        return true;
    }

    /**
     * Parses a stop reply such as "T05" followed by "n:r;" pairs. The two characters after 'T' are
     * not checked, and registers missing from the reply keep their old values and flags.
     */
    boolean extractStopReplyRegisterValues(String response, boolean flagChanges) {
        // Check the length of the response
        if (response.length() < 3) {
            Logger.error("ERROR: Invalid stop reply response string - insufficient length (check GDB log).");
            return false;
        }

        // Check the header
        String head = response.substring(0, 3);
        if (head.charAt(0) != 'T') {
            Logger.error("ERROR: Invalid stop reply register response string - unrecognized header (check GDB log).");
            return false;
        }

        // Create a tokenizer to split the string apart. The string's format is
        // of name-value pairs, separated by a colon and terminated by a
        // semicolon, such as the following example string.
        //   01:xxxxxxxx;02:yyyyyyyy;...
        // 01 and 02 are the register numbers in GDB, and xxxxxxxx and yyyyyyyy
        // are the registers' values.
        StringTokenizer tokens = new StringTokenizer(response.substring(3), ":;");

        // Extract all the name-value pairs; skip the token if parsing fails
        while (tokens.hasMoreTokens()) {
            // Read the next name-value pair by grabbing two tokens
            String n, r;
            try {
                n = tokens.nextToken();
                r = tokens.nextToken();
            }
            catch (NoSuchElementException e) {
                // The tokens are mismatched
                Logger.error("ERROR: Mismatched name-value pairs in stop reply register response string (check GDB log).");
                // Pairs before the mismatch have already been stored.
                return false;
            }

            // Parse the register GDB register number (2-digit hex number)
            int gdbRegIndex;
            try {
                // Register numbers are hex; "20" is GDB register 32, which maps to PC.
                gdbRegIndex = Integer.valueOf(n, 16);
            } catch (NumberFormatException e) {
                // Invalid register number - skip the register value
                continue;
            }

            // Verify that the register number is valid
            if (gdbRegIndex >= ALL_REGISTER_ORDER.length) {
                // Invalid register number - skip the register value
                continue;
            }

            // Get the correct 32-bit register number from the map
            int regId = ALL_REGISTER_ORDER[gdbRegIndex];
            // Extract the register value
            long regValue = Util.swapEndianess32(Util.hexToLong(r));
            // Set the flags for the register if flagged
            if (flagChanges) {
                // Same byte-swapped conversion as in extractAllRegisterValues.
                changed[regId] = (regValue != values[regId]);
            }
            // Set the value of the register
            values[regId] = regValue;
        }

        return true;
    }

    /**
     * Listeners run synchronously on the caller's thread, in the order they were added.
     */
    private void onRegisterValueChanged(int regId, long oldValue, long newValue) {
        Logger.debug("Registers.onRegisterValueChanged", Logger.DEBUG_EVENT_COLOR);
        Enumeration<RegisterListener> e = registerListeners.elements();
        while (e.hasMoreElements()) {
            e.nextElement().onRegisterValueChanged(this, regId, oldValue, newValue);
        }
    }

    // Register numbers. These are the indices of each register in the values[]
    // array.
    public static final int PC          = 0;
    /**
     * Aliases share indices (ZERO=R0, AT=R1, ET=R24 ... RA=R31), so the names map onto 39 distinct
     * slots.
     */
    public static final int R0          = 1;
    public static final int ZERO        = 1;
    public static final int R1          = 2;
    public static final int AT          = 2;
    public static final int R2          = 3;
    public static final int R3          = 4;
    public static final int R4          = 5;
    public static final int R5          = 6;
    public static final int R6          = 7;
    public static final int R7          = 8;
    public static final int R8          = 9;
    public static final int R9          = 10;
    public static final int R10         = 11;
    public static final int R11         = 12;
    public static final int R12         = 13;
    public static final int R13         = 14;
    public static final int R14         = 15;
    public static final int R15         = 16;
    public static final int R16         = 17;
    public static final int R17         = 18;
    public static final int R18         = 19;
    public static final int R19         = 20;
    public static final int R20         = 21;
    public static final int R21         = 22;
    public static final int R22         = 23;
    public static final int R23         = 24;
    public static final int R24         = 25;
    public static final int ET          = 25;
    public static final int R25         = 26;
    public static final int BT          = 26;
    public static final int R26         = 27;
    public static final int GP          = 27;
    public static final int R27         = 28;
    public static final int SP          = 28;
    public static final int R28         = 29;
    public static final int FP          = 29;
    public static final int R29         = 30;
    public static final int EA          = 30;
    public static final int R30         = 31;
    public static final int BA          = 31;
    public static final int R31         = 32;
    public static final int RA          = 32;
    public static final int STATUS      = 33;
    public static final int ESTATUS     = 34;
    public static final int BSTATUS     = 35;
    public static final int IENABLE     = 36;
    public static final int IPENDING    = 37;
    public static final int CPUID       = 38;

    /**
     * Must equal both the number of distinct indices and the length of ALL_REGISTER_ORDER. It also
     * sets the 312-character minimum for a full dump.
     */
    public static final int REGISTER_COUNT = 39;

    // An array mapping GDB register numbers to register numbers
    private static final int[] ALL_REGISTER_ORDER = {
        R0, R1, R2, R3, R4, R5, R6, R7,
        R8, R9, R10, R11, R12, R13, R14, R15,
        R16, R17, R18, R19, R20, R21, R22, R23,
        R24, R25, R26, R27, R28, R29, R30, R31,
        PC, STATUS, ESTATUS, BSTATUS, IENABLE, IPENDING, CPUID
    };
    // The inverse map, giving the GDB register number for each register number
    static int[] GDB_REGISTER_NUM = new int[REGISTER_COUNT];
    static {
        // Initialize the inverse map table
        for (int reg = 0; reg < REGISTER_COUNT; reg++) {
            // Inverts ALL_REGISTER_ORDER, e.g. GDB_REGISTER_NUM[PC] = 32. This holds only while
            // that array lists every index exactly once; any index it omits stays 0.
            GDB_REGISTER_NUM[ALL_REGISTER_ORDER[reg]] = reg;
        }
    }
}
