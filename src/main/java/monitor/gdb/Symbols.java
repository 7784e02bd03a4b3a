/*
 * Loads the text symbols of an ELF file by running the Nios II nm tool without sorting (-p). It
 * keeps two maps, name to address and address to name, so lookups work in both directions.
 * importSymbols fills both maps from each matching output line, and lookupSymbol and lookupAddress
 * only read them.
 */
package monitor.gdb;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.Nios2;

class Symbols {

    private HashMap<Long, String> addrToSymMap;

    /**
     * For duplicate entries the last line read wins. A name listed at two addresses keeps the
     * later address, and an address with two names keeps the later name.
     */
    private HashMap<String, Long> symToAddrMap;

    public Symbols() {
        addrToSymMap = new HashMap<Long, String>();
        symToAddrMap = new HashMap<String, Long>();
    }

    /**
     * Error lines from nm mark failure, but reading continues. A line that matches neither pattern
     * marks failure and stops reading, and the symbols read so far stay in the maps.
     */
    public boolean importSymbols(String elfFileName) {
        if (elfFileName == null) {
            return false;
        }

        try {
            ProcessBuilder nmProcBuilder = ((Nios2) Globals.gArch).executeCommand(composeNmExecCommand(elfFileName));
            Process nmProc = nmProcBuilder.start();
            BufferedReader nmIn = new BufferedReader(new InputStreamReader(nmProc.getInputStream()));

            String line;
            Matcher m;
            boolean success = true;
            while ((line = nmIn.readLine()) != null) {
                if ((m = NM_OUTPUT_PATTERN.matcher(line)).matches()) {
                    if (m.group(2).equalsIgnoreCase("t")) { // if it's a text
                                                            // symbol
                        long address = Util.hexToLong(m.group(1));
                        String symbol = m.group(3);
                        symToAddrMap.put(symbol, address);
                        addrToSymMap.put(address, symbol);
                    }
                }
                else if (NM_ERROR_PATTERN.matcher(line).matches()) {
                    Logger.error(line);
                    success = false;
                }
                else {
                    Logger.error("ERROR: Output from " + NM_COMMAND + " does not match expected pattern. (" + line + ")");
                    success = false;
                    break;
                }
            }

            nmIn.close();
            return success;

        }
        catch (Exception e) {
            Logger.error("ERROR: Error running " + NM_COMMAND + ". (" + e + ")");
            return false;
        }
    }

    public String lookupSymbol(long address) {
        return addrToSymMap.get(address);
    }

    public long lookupAddress(String symbol) {
        Long address = symToAddrMap.get(symbol);
        // Returns -1 when the name is unknown.
        return (address != null) ? address : -1;
    }

    private static String [] composeNmExecCommand(String elfFileName) {
        return new String[]{NM_COMMAND, NM_OPTION_NO_SORT, '\"' + elfFileName + '\"'};
    }

    private final static String NM_COMMAND = "nios2-elf-nm";
    private final static String NM_OPTION_NO_SORT = "-p";

    // Precompiled Pattern objects for speed
    private final static Pattern NM_OUTPUT_PATTERN = Pattern.compile("((?:[a-fA-F0-9]{8})|(?: {8})) (\\w|\\?) ([\\w.-]+)");
    /**
     * matches() requires the whole line to fit. The output pattern needs eight hex digits or eight
     * spaces, a one-character type or ?, and a name of word characters, dots and hyphens. The
     * error pattern is the tool name, colon and space, then any message.
     */
    private final static Pattern NM_ERROR_PATTERN = Pattern.compile(NM_COMMAND + ": .+");

}
