/*
 * Runs the Nios II objdump tool on an ELF file with disassembly and interleaved source (-d -S),
 * and indexes the source text by instruction address. importSourceCode reads the tool's output
 * line by line and first skips a fixed three-line header. It then gathers source lines until the
 * next instruction line and stores them under that instruction's address in a map that
 * getSourceCodeLines reads. The map is kept across imports, so a later import adds entries or
 * overwrites them by address.
 */
package monitor.gdb;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.Nios2;

class SourceCode {

    /**
     * Maps an instruction address to the source lines objdump printed just before it; an
     * instruction with no preceding source has no entry.
     */
    private HashMap<Long, String[]> sourceCodeMap;

    public SourceCode() {
        sourceCodeMap = new HashMap<Long, String[]>();
    }

    /**
     * Returns true only if no objdump error line was seen. Any exception is logged and yields
     * false, including a failure to start the process or a ClassCastException when the global
     * architecture is not Nios2.
     */
    public boolean importSourceCode(String elfFileName) {
        if (elfFileName == null) {
            return false;
        }

        try {
            File elfFile = new File(elfFileName);
            ProcessBuilder objdumpProcBuilder =
                ((Nios2) Globals.gArch).executeCommand(composeObjdumpExecCommand(elfFileName));
            // Runs the tool in the ELF file's directory. When the name has no parent,
            // getParentFile returns null and the process inherits the current working directory.
            objdumpProcBuilder.directory(elfFile.getParentFile());
            Process objdumpProc = objdumpProcBuilder.start();
            BufferedReader objdumpIn = new BufferedReader(new InputStreamReader(objdumpProc.getInputStream()));

            // The header loop moves this line forward, so after the three header lines, line
            // already holds the fourth line; the main loop processes it without another read.
            String line = objdumpIn.readLine();
            boolean error = false;
            Matcher matcher;
            
            //get 3 lines of objdump
            //check if it starts with "nios2-elf-objdump:"
            //set variable "error" to true if that's the case
            for (int i = 0; (i < OBJDUMP_HEADER_LINES) && (line != null); line = objdumpIn.readLine(), i++) {
                if (OBJDUMP_OUTPUT_ERROR.matcher(line).lookingAt()) {
                    Logger.error(line);
                    error = true;
                }
            }
            
            /*
            * Source lines are collected until the next instruction line and
            * then stored under that instruction's address
            */            
            Vector<String> lines = new Vector<String>();
            // Pending source lines are attached only to the next instruction line and then
            // cleared, so each source line is stored once. An instruction line with nothing
            // pending leaves the map unchanged.
            long address = 0;
            for (; line != null; line = objdumpIn.readLine()) {
                // Example: an instruction line whose address field is 1c stores all pending lines
                // under Util.hexToLong("1c"). After an error, instruction and label lines fall
                // through to the later checks and end up ignored.
                if (!error && (matcher = OBJDUMP_OUTPUT_INSTRUCTION.matcher(line)).lookingAt()) {
                    if (lines.size() > 0) {
                        address = Util.hexToLong(matcher.group(1));
                        sourceCodeMap.put(address, lines.toArray(new String[lines.size()]));
                        lines.clear();
                    }
                }
                else if (!error && (matcher = OBJDUMP_OUTPUT_LABEL.matcher(line)).lookingAt()) {
                    // function labels are skipped
                }
                else if ((matcher = OBJDUMP_OUTPUT_SECTION_LABEL.matcher(line)).lookingAt()) {
                    // The line after a section header is read and discarded without being
                    // inspected.
                    objdumpIn.readLine();
                }
                else if ((matcher = OBJDUMP_OUTPUT_ERROR.matcher(line)).lookingAt()) {
                    // From here on, only further error lines are logged; no more source text is
                    // collected.
                    Logger.error(line);
                    error = true;
                }
                else if (!error) {
                    // Each tab becomes four spaces, so stored lines contain no tab characters.
                    line = TAB_PATTERN.matcher(line).replaceAll("    ");
                    lines.add(line);
                }
            }

            objdumpIn.close();
            // Source lines still buffered after the last instruction line are not stored.
            return !error;

        }
        catch (Exception e) {
            Logger.error("ERROR: Error running " + OBJDUMP_COMMAND + ". (" + e + ")");
            return false;
        }
    }

    /**
     * Returns null when no source lines were recorded for the address.
     */
    public String[] getSourceCodeLines(long address) {
        return sourceCodeMap.get(address);
    }

    private static String[] composeObjdumpExecCommand(String elfFileName) {
        return new String[] { OBJDUMP_COMMAND, OBJDUMP_OPTION_DISASSEMBLE, OBJDUMP_OPTION_SOURCECODE,
            '\"' + elfFileName + '\"' };
    }

    private final static String OBJDUMP_COMMAND = "nios2-elf-objdump";
    private final static String OBJDUMP_OPTION_DISASSEMBLE = "-d";
    private final static String OBJDUMP_OPTION_SOURCECODE = "-S";
    private final static int OBJDUMP_HEADER_LINES = 3;

    // Precompiled Pattern objects for speed
    private final static Pattern OBJDUMP_OUTPUT_SECTION_LABEL = Pattern.compile("^Disassembly of section (.+?):$");
    /**
     * A function label is eight hex digits followed by a <name>: tag.
     */
    private final static Pattern OBJDUMP_OUTPUT_LABEL = Pattern.compile("^[a-fA-F0-9]{8} <[\\w.-]+>:$");
    /**
     * Matches an indented address of one to eight hex digits, a colon and a tab, then an
     * eight-digit instruction word; group 1 is the address.
     */
    private final static Pattern OBJDUMP_OUTPUT_INSTRUCTION =
        Pattern.compile("^\\s+([a-fA-F0-9]{1,8}):\t[a-fA-F0-9]{8}\\s\t");
    /**
     * Any line that starts with the tool name followed by colon and space is treated as an error
     * message from the tool.
     */
    private final static Pattern OBJDUMP_OUTPUT_ERROR = Pattern.compile("^" + OBJDUMP_COMMAND + ": ");
    private final static Pattern TAB_PATTERN = Pattern.compile("\t");

}
