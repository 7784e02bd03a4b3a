package monitor.gdb;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.Nios2;
import monitor.gdb.breakpoint.Breakpoint;
import monitor.gdb.breakpoint.Breakpoints;
import monitor.gdb.event.BreakpointListener;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.MemoryListener;
import monitor.gdb.event.RegisterListener;
import monitor.gdb.event.SessionListener;
import monitor.gdb.event.TerminalListener;
import monitor.gdb.event.TraceListener;
import monitor.gdb.instruction.Disassembler;
import monitor.gdb.instruction.Instruction;
import monitor.gdb.memory.Memory;
import monitor.gdb.terminal.Terminal;
import monitor.gdb.trace.Trace;

/**
 * Drives one nios2-gdb-server session: it launches the server, connects, reads and writes
 * registers and memory, manages breakpoints, and runs single-step, continue and run-until
 * operations on daemon threads. Most public methods do nothing, or return false, null or -1,
 * unless isReady() holds.
 */
public class GDB
{
    // Constructor
    public GDB()
    {
        // Create the live memory instance
        this.memory = new Memory(this.gdbConn);
        
        // Create the disassembler
        this.disassembler = new Disassembler(this.memory);
        
        // Create the separate memory instance for condition evaluation
        // and register the instance with the shared expression evaluator
        this.condEvalMemory = new Memory(this.gdbConn);
        // gdbConn is set by its field initializer before this body runs, so both memory instances
        // get the same connection object. They serve reads before any session exists.
        // onGDBSessionStart replaces them with new instances and registers the new
        // condition-evaluation memory with the shared evaluator again.
        ExpressionEvaluator.getSharedInstance().setMemory(this.condEvalMemory);
    }
    
    // Sets the parameters for the GDB session - DOES NOT start the session
    public void setLaunchParameters(String srecFileName, String elfFileName, String cable)
    {
        // Set parameters with default GDB port number
        this.setLaunchParameters(srecFileName, elfFileName, cable, GDBConnection.DEFAULT_TCP_PORT_NUMBER);
    }
    
    // Sets the parameters for the GDB session - DOES NOT start the session
    public void setLaunchParameters(String srecFileName, String elfFileName, String cable, int portNum)
    {
        // Store parameters
        this.srecFileName = srecFileName;
        // No validation is done here. The values are only read when launch() builds the server
        // command line and connects.
        this.elfFileName = elfFileName;
        this.cable = cable;
        this.gdbPortNum = portNum;
    }
    
    // Get methods
    public String getSrecFileName() { return this.srecFileName; }
    /**
     * These getters return null for the file names after clear(), but cable and port are kept.
     */
    public String getElfFileName() { return this.elfFileName; }
    public String getCable() { return this.cable; }
    public int getPortNum() { return this.gdbPortNum; }
    
    // Launches the GDB process and attempts to start a debugging session
    // using the previously set launch parameters
    public boolean launch()
    {
        // Launch with symbols and source code loading enabled
        return this.launch(true, true);
    }
    
    // Shortcut method to relaunch GDB session using the previous parameters,
    // reusing the symbols and source code of the last session
    public boolean relaunch()
    {
        // Nothing is reloaded here, so symbols and sourceCode keep the instances from the last
        // launch. If no launch ever loaded them, they stay null, and lookups return null or -1.
        return this.launch(false, false);
    }
    
    // Launches the GDB process and attempts to start a debugging session
    // using the previously set launch parameters
    // @param loadSymbols the flag indicating if symbols should be loaded from the specified ELF file
    // @param loadSrcCode the flag indicating if source code should be loaded from the specified ELF file
    // @return true if the GDB session was started successfully, false otherwise
    private boolean launch(boolean loadSymbols, boolean loadSrcCode)
    {
        // Return and show a message if a session is in progress
        if (this.isReady())
        {
            // isReady() needs both a live connection and the launched flag, so a connection left
            // up without a finished launch does not block this path.
            Logger.error("ERROR: GDB session in progress - disconnect first.");
            return false;
        }
        
        // Not launched
        this.launched = false;
        
        // Start the GDB server
        {
            // Attempt to start GDB
            try
            {
                // Create an instance of the GDB process
                Process gdbProc = ((Nios2)Globals.gArch).executeCommand(this.composeGDBExecCommand()).start();

                // Configure a buffered reader to the output stream from the GDB process
                BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));

                // Wait until GDB has started
                {
                    String line;
                    // Server output is collected and shown in one piece, as an error if the server
                    // never confirms start-up and as program output otherwise.
                    String msgs = ""; // buffer the messages to display at the end

                    // Wait for GDB to start, or the EOF to be reached
                    while ((line = gdbIn.readLine()) != null)
                    {
                        // Buffer all received messages
                        if (msgs.length() > 0) msgs += "\n";
                        // Lines are joined with "\n" and no trailing newline. For example, "a"
                        // then "b" gives "a\nb".
                        msgs += line;

                        // Check if GDB has started
                        if (line.startsWith("Verified OK"))
                            break;
                    }

                    // Report failure if an error occured
                    if (line == null)
                    {
                        // Close the input stream
                        gdbIn.close();
                        
                        // Display the buffered messages
                        Logger.error(msgs);

                        // Return on failure
                        return false;
                    }
                    else
                    {
                        // Show the buffered messages
                        Logger.info(msgs, Logger.PROG_OUTPUT_COLOR);

                        // Continue on success
                    }
                }
            }
            catch (Exception e)
            {
                // Warn and return on failure
                Logger.error("ERROR: Error launching GDB server. ("+e+")");
                // This catches any failure to start the process or read its output, including the
                // cast of Globals.gArch to Nios2.
                return false;
            }

            // Wait for a short time to allow GDB server to initialize
            try
            {
                // The connection attempt always follows a fixed 1000 ms pause. An interrupted
                // sleep just goes on to connect earlier.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // Not much to do here...
            }
        }

        // Attempt connection to the GDB server
        if (gdbConn.connect(null, this.gdbPortNum))
        {
            // Configure subsequent operations to act on any thread on the system
            // (Hc-1 sets the thread, and -1 means any thread)
            try
            {
                // Send the command
                String response = gdbConn.sendCommand("Hc-1");
                
                // Check for failure
                if (!"OK".equals(response))
                {
                    // Warn the user
                    Logger.error("ERROR: Could not set thread for subsequent operation. ("+response+")");
                    gdbConn.disconnect();

                    // Return on failure
                    return false;
                }
            }
            catch (ConnectionBusyException e)
            {
                // Warn and return on failure
                Logger.error("ERROR: ConnectionBusyException - GDB.launch");
                gdbConn.disconnect();
                return false;
            }

            //
            // All operations beyond this point assume GDB is connected
            //
            
            // Are symbols to be loaded?
            if (loadSymbols)
            {
                // Create a new symbols instance
                this.symbols = new Symbols();

                // Load symbols and report status
                if (symbols.importSymbols(this.elfFileName))
                {
                    // The session goes on whether or not symbols load. A failure only changes the
                    // message.
                    Logger.info("Symbols loaded.");
                }
                else
                {
                    // With no symbols, lookupSymbol and lookupAddress still go through this
                    // instance and return what it reports.
                    Logger.warning("WARNING: No symbols loaded for the running program.");
                }
            }
            else
            {
                // This is the relaunch() path. The Symbols instance from the previous launch, or
                // null, is kept.
                Logger.info("Reusing symbols from last session.");
            }
            
            // Are source code contents to be loaded?
            if (loadSrcCode)
            {
                // Create a new source code instance
                this.sourceCode = new SourceCode();

                // Load source code and report status
                if (this.sourceCode.importSourceCode(this.elfFileName))
                {
                    // As with symbols, a failed source load does not stop the session.
                    Logger.info("Source code loaded.");
                }
                else
                {
                    Logger.warning("WARNING: No source code loaded for the running program.");
                }
            }
            else
            {
                // The SourceCode instance from the previous launch, or null, is kept.
                Logger.info("Reusing source code from last session.");
            }
            
            // Create an instance of the trace object
            this.trace = new Trace(this, this.gdbConn);
            
            // Launch the trace object
            this.trace.launch();
            
            // Create an instance of the terminal object
            this.terminal = new Terminal();
            
            // Update the connected flag
            this.launched = true;
            
            // Inform of session start
            this.onGDBSessionStart();
            
            // Launch the previously created instance of the terminal object
            this.terminal.launch(this.gdbConn, this.cable);

            // Connection successful
            return true;
        }
        else
        {
            // Connection failed
            return false;
        }
    }
    
    // Ends the debugging session
    public void disconnect()
    {
        // The threads clear their fields when they end, so each is read once.
        ContinueThread continueThread = this.continueThread;
        RunUntilThread runUntilThread = this.runUntilThread;
        // Only relevant if connected
        if (this.isReady())
        {
            // Clear session context
            this.onGDBSessionEnd();
            
            // Does a continue operation thread exist?
            if (continueThread != null)
            {
                // Does the continue operation thread need to be force disconnected?
                if (continueThread.isAlive())
                {
                    // Set the force disconnect flag and issue CTRL+C
                    continueThread.forceDisconnect();

                    // Wait until the continue thread terminates or a one second timeout
                    for (int i=0; i<10 && continueThread.isAlive(); i++)
                    {
                        // This waits at most 10 rounds of 100 ms, about one second, after Ctrl+C,
                        // before stopping the thread by force.
                        try { Thread.sleep(100); } catch (InterruptedException e) { }
                    }

                    // Have to stop the thread explicitly?
                    if (continueThread.isAlive())
                    {
                        // Stop and deference the continue thread
                        continueThread.stop();
                        // The reference is cleared only on this forced path. A thread that ended
                        // within the wait leaves its field set until the next operation replaces
                        // it.
                        this.continueThread = null;
                    }
                }
            }
            
            // Does a run until operation thread exist?
            if (runUntilThread != null)
            {
                // Does the run until operation thread need to be force disconnected?
                if (runUntilThread.isAlive())
                {
                    // Set the force disconnect flag
                    runUntilThread.forceDisconnect();

                    // Wait until the run until thread terminates or a one second timeout
                    for (int i=0; i<10 && runUntilThread.isAlive(); i++)
                    {
                        // RunUntilThread.forceDisconnect sends no Ctrl+C. This wait depends on its
                        // loop seeing the flag between single steps.
                        try { Thread.sleep(100); } catch (InterruptedException e) { }
                    }

                    // Have to stop the thread explicitly?
                    if (runUntilThread.isAlive())
                    {
                        // Stop and deference the run until thread
                        runUntilThread.stop();
                        this.runUntilThread = null;
                    }
                }
            }
            
            // Does a single step operation thread exist?
            if (this.singleStepThread != null)
            {
                // Does the single step operation thread need to be force disconnected?
                if (this.singleStepThread.isAlive())
                {
                    // Set the force disconnect flag and issue CTRL+C
                    this.singleStepThread.forceDisconnect();

                    // Wait until the single step thread terminates or a one second timeout
                    for (int i=0; i<10 && this.singleStepThread.isAlive(); i++)
                    {
                        try { Thread.sleep(100); } catch (InterruptedException e) { }
                    }

                    // Have to stop the thread explicitly?
                    if (this.singleStepThread.isAlive())
                    {
                        // Stop and deference the single step thread
                        this.singleStepThread.stop();
                        this.singleStepThread = null;
                    }
                }
            }
            
            // Stop the terminal
            this.terminal.stop();
            
            // GDB is now properly disconnected
            this.gdbConn.disconnect();
            
            // Not launched
            this.launched = false;
        }
    }
    
    // Clears all GDB related data structures
    public void clear()
    {
        // Ensure GDB is not connected
        if (!this.isReady())
        {
            // Dereference all GDB related data structures
            this.breakpoints = null;
            // This runs only when no session is ready. After it, the memory getters return -1 and
            // the iterators return null until a new launch rebuilds these objects. symbols,
            // sourceCode, cable and port are kept.
            this.condEvalMemory = null;
            this.disassembler = null;
            this.memory = null;
            this.registers = null;
            this.terminal = null;
            this.trace = null;
            
            // Clear connection related data
            this.srecFileName = null;
            // The file names become null, so a later launch needs setLaunchParameters first.
            this.elfFileName = null;
            
            // Inform of session clear
            this.onGDBSessionClear();
        }
    }
    
    // Restarts the program - sets the PC to the starting address and clears
    // registers 33 and 36 - GDB must be connected
    public void restart()
    {
        // Register ids index Registers.GDB_REGISTER_NUM. startAddress is the PC value read when
        // the session started. Each write is read back, so the cached value is what the target
        // reports.
        if (this.isReady())
        {
            //
            // Set the PC to the starting address
            //
            
            this.setRegisterValue(Registers.PC, this.startAddress);
            
            //
            // Clear register 33
            //
            
            this.setRegisterValue(Registers.STATUS, 0);

            //
            // Clear register 36
            //
            
            this.setRegisterValue(Registers.IENABLE, 0);
        }
    }
    
    // Returns true if GDB is ready - that is, a network connection has been
    // established and the session has been launched
    public boolean isReady()
    {
        // launched alone is not enough, because the connection may drop on its own. The connection
        // alone is not enough either, because launch() may have failed after connecting.
        return this.gdbConn.isConnected() && this.launched;
    }
    
    public boolean isBusy()
    {
        // This is false whenever no connection exists, whatever gdbConn.isBusy() would report.
        return this.gdbConn.isConnected() &&
                this.gdbConn.isBusy();
    }
    
    // Advanced method - add session listener that will be notified of session events
    public void addSessionListener(SessionListener listener)
    {
        // Session listeners live across sessions. They are removed only by removeSessionListener
        // or by returning true from onGDBSessionEnd.
        this.sessionListeners.add(listener);
    }
    
    // Advanced method - remove session listener added previously
    public boolean removeSessionListener(SessionListener listener)
    {
        // This returns false if the listener was not registered.
        return this.sessionListeners.remove(listener);
    }
    
    // Helper method to correctly format the GDB server invocation command
    private String[] composeGDBExecCommand()
    {
        // Each array element is one process argument. The cable and SREC names get literal double
        // quotes added, and the port becomes text, for example 2399 gives "2399". The "-r" flag
        // resets the target on every launch.
        return new String[] {
            "nios2-gdb-server",                 // GDB server
            "-r",                               // --reset-target flag
            "-c",                               // --cable cable_name option
            "\""+this.cable+"\"",               // cable_name to be used
            "--tcpport",                        // --tcpport number option
            this.gdbPortNum+"",                 // port number to be used
            "\""+this.srecFileName+"\"" };      // SREC file to load
    }
    
    //
    // Debugging events handling
    //
    
    private void onGDBSessionStart()
    {
        //
        // Create instances of registers, memory, and disassembler
        //
        
        this.registers = new Registers();
        // This runs after launched is set, so isReady() holds and the register writes and reads
        // below reach the target. Fresh registers, memory, disassembler and breakpoints replace
        // any from a previous session.
        this.memory = new Memory(this.gdbConn);
        this.disassembler = new Disassembler(this.memory);
        // A new Breakpoints instance starts empty, so breakpoints and breakpoint listeners from an
        // earlier session are not carried over.
        this.breakpoints = new Breakpoints(this, this.gdbConn);
        
        // Create the separate memory instance for condition evaluation
        // and register the instance with the shared expression evaluator
        this.condEvalMemory = new Memory(this.gdbConn);
        // The evaluator must point at this session's instance. Otherwise conditions would read
        // through the memory object that was just replaced.
        ExpressionEvaluator.getSharedInstance().setMemory(this.condEvalMemory);
        
        // 
        // Zero the registers in the embedded system and update register values
        //
        
        for (int reg = Registers.R0; reg <= Registers.R31; reg++)
            if (reg != Registers.BT && reg != Registers.BA) // registers 26 and 31 are left unchanged
                this.setRegisterValue(reg, 0x00000000);
        
        // Update all register values
        this.updateAllRegisterValues(false);
        
        // Provide registers to the shared expression evaluator
        ExpressionEvaluator.getSharedInstance().setRegisterValues(this.registers);
        
        //
        // Get the starting address from the PC register
        //
        
        this.startAddress = this.registers.getValue(Registers.PC);
        
        //
        // Set the operation mode of memory instances for differencing
        //
        
        this.memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        // Both instances start in diff mode. postInstructionExecOperations switches them per step
        // from now on.
        this.condEvalMemory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        
        //
        // Inform listeners that a new GDB session has started
        //
        
        Iterator<SessionListener> iter = this.sessionListeners.iterator();
        // Listeners are told last, so they see zeroed registers, the refreshed register cache and
        // startAddress already set.
        while (iter.hasNext())
        {
            // Report to this listener
            iter.next().onGDBSessionStart(this);
        }
    }
    
    /**
     * This is called from disconnect() before worker threads are stopped and before the connection
     * closes, so listeners may still reach the target.
     */
    private void onGDBSessionEnd()
    {
        //
        // Inform listeners that the GDB session has ended
        //
        
        Vector<SessionListener> toRemove = new Vector<SessionListener>();
        // Listeners to drop are collected first. Removing them from the Vector while iterating
        // would make its iterator throw ConcurrentModificationException.
        Iterator<SessionListener> iter = this.sessionListeners.iterator();
        while (iter.hasNext())
        {
            // Report to this listener
            SessionListener listener = iter.next();
            // A listener returning true is taken off the list, so it gets no later session events.
            if (listener.onGDBSessionEnd(this))
            {
                toRemove.add(listener);
            }
        }
        
        //
        // Remove listeners for which onGDBSessionEnd returned true
        //
        
        iter = toRemove.iterator();
        while(iter.hasNext())
        {
            // This removes the first matching entry only. A listener added twice keeps its other
            // registration.
            this.sessionListeners.remove(iter.next());
        }
    }
    
    /**
     * This is only reached from clear(), so listeners hear about it only when no session is ready.
     */
    private void onGDBSessionClear()
    {
        //
        // Inform listeners that the GDB session data have been cleared
        //
        
        Iterator<SessionListener> iter = this.sessionListeners.iterator();
        // Unlike session end, listeners cannot ask to be removed here.
        while (iter.hasNext())
        {
            // Report to this listener
            iter.next().onGDBSessionClear();
        }
    }
    
    // The GDB server pattern for errors (an "Exx" reply with two hex digits or an empty string)
    public static final Pattern GDB_ERROR_PATTERN = Pattern.compile("(?:E\\p{XDigit}{2})|");
    
    //
    // Register operations
    //
    
    // Updates and retrieves all register values
    public Registers updateAllRegisterValues(boolean flagChanges)
    {
        // Return immediately if GDB is not connected
        if (!this.isReady()) return null;
        
        // Extract all register values and flag if any have changed
        try
        {
            // Execute the block read command
            String response = this.gdbConn.sendCommand("g");

            // Check for errors
            if (response == null || GDB_ERROR_PATTERN.matcher(response).matches())
            {
                // GDB_ERROR_PATTERN must match the whole reply. "" or "E01" count as errors, while
                // "E1", "OK" or register hex data do not.
                Logger.error("ERROR: Could not retrieve register data. ("+response+")");
                return null;
            }

            // Extract all register values and flag if any have changed
            if (!this.registers.extractAllRegisterValues(response, flagChanges))
            {
                // The register cache may be partly updated when this fails. The method returns
                // null and does not return the cache.
                Logger.error("ERROR: Could not extract register data.");
                // Callers get null both here and when no session is ready. On a busy connection
                // the catch below instead returns the unchanged cache.
                return null;
            }
        }
        catch (ConnectionBusyException e) { }
        
        // Return the register values
        return this.registers;
    }
    
    // Returns the current value of the specified register in the internal register's data structure
    // without updating it from the embedded target
    public long getRegisterValue(int regId)
    {        
        // Return immediately if GDB is not connected
        if (!this.isReady()) return -1;
        
        // -1 means no session. Otherwise the value is the cached one, which may be stale until
        // updateAllRegisterValues or a stop reply refreshes it.
        return this.registers.getValue(regId);
    }
    
    // Sets the new value of the specified register and updates it from the
    // embedded target
    public void setRegisterValue(int regId, long newValue)
    {
        // Return immediately if GDB is not connected
        if (!this.isReady()) return;
        
        // regId is the local index and is translated through Registers.GDB_REGISTER_NUM. The value
        // goes out byte-swapped as 8 hex digits, and the read-back is swapped the same way.
        try
        {
            // Get the GDB register number and format it as hexadecimal number
            String gdbRegNum = Util.intToHex(Registers.GDB_REGISTER_NUM[regId], 0);
            
            // Send a command to set a new value for the register
            // Note: the register data is sent with swapped byte order
            String response = this.gdbConn.sendCommand("P"+gdbRegNum+"="+Util.longToHex(Util.swapEndianess32(newValue), 8));

            // Check for errors
            if (response == null || GDB_ERROR_PATTERN.matcher(response).matches())
            {
                // If the write is rejected, the cached value is left as it was.
                Logger.error("ERROR: Error setting register value. ("+response+")");
                return;
            }

            // Read the new register value ensure it was set properly
            response = this.gdbConn.sendCommand("p"+gdbRegNum);

            // Check for errors
            if (response == null || GDB_ERROR_PATTERN.matcher(response).matches())
            {
                // The write was accepted but the cache is not updated, so it may differ from the
                // target until the next refresh.
                Logger.error("ERROR: Error reading register value. ("+response+")");
                return;
            }

            // Convert hexadecimal response to long, swapping the byte order back
            long value = Util.swapEndianess32(Util.hexToLong(response));

            // Set the register value in the internal data structure
            this.registers.setValue(regId, value);
        }
        catch (ConnectionBusyException e)
        {
            // Warn the user
            Logger.warning("Could not set register value. "+e);
        }
    }
    
    // Clears the changed flag of the specified register
    public void clearRegisterChangedFlag(int regId)
    {
        // Return immediately if GDB is not connected
        if (!this.isReady()) return;
        
        // Clear the register's changed flag
        this.registers.clearChanged(regId);
    }
    
    // Adds a register listener to this GDB instance
    public void addRegisterListener(RegisterListener listener)
    {
        // The register listener will only be added when GDB is connected
        if (this.isReady())
            this.registers.addRegisterListener(listener);
    }
    
    // Removes a register listener to this GDB instance
    public boolean removeRegisterListener(RegisterListener listener)
    {
        // Listeners cannot be registered without a session, so false here matches what
        // addRegisterListener allowed.
        return
            this.isReady() ?
                // GDB is connected - send request to registers instance
                this.registers.removeRegisterListener(listener) :
                // GDB is not connected; listener has not been added - return false
                false;
    }
    
    //
    // Disassembly
    //
    
    // Disassembles a single instruction
    public Instruction disassembleAddress(long address) throws ConnectionBusyException
    {
        // The disassembler exists from construction, but clear() sets it to null.
        return this.disassembler.disassemble(address);
    }
    
    // Disassemble a region of instructions between startAddress and endAddress
    // Returns an array of disassembled instruction instances
    public Instruction[] disassembleRegion(long startAddress, long endAddress) throws ConnectionBusyException
    {
        // The disassembler reads through the live memory instance, so these reads can show up in
        // its diff tracking.
        return this.disassembler.disassemble(startAddress, endAddress);
    }
    
    //
    // Symbols
    //
    
    // Looks up the specified address in the symbol table and returns the 
    // corresponding label
    public String lookupSymbol(long address)
    {
        // symbols stays null until a launch with symbol loading. After that it survives disconnect
        // and clear().
        return this.symbols != null ? this.symbols.lookupSymbol(address) : null;
    }
    
    // Looks up the specified label in the symbol table and returns the 
    // corresponding address
    public long lookupAddress(String symbol)
    {
        // -1 also covers "no symbol table yet".
        return this.symbols != null ? this.symbols.lookupAddress(symbol) : -1;
    }
    
    //
    // Source code
    //
    
    // Returns an array of source code lines for the corresponding address
    public String[] getSourceCodeLines(long address)
    {
        // This is null before any launch that loads source code.
        return this.sourceCode != null ? this.sourceCode.getSourceCodeLines(address) : null;
    }
    
    //
    // Debugging operations
    //
    
    // Add debugging events listener
    public void addDebugEventListener(DebugEventListener listener)
    {
        // Debug listeners live across sessions and are never removed on session end.
        this.debugEventListeners.add(listener);
    }
    
    // Remove previously added debugging events listener
    public boolean removeDebugEventListener(DebugEventListener listener)
    {
        // This returns false if the listener was not registered.
        return this.debugEventListeners.remove(listener);
    }
    
    // Single-step operation
    public void singleStepExec()
    {
        // Return immediately if not connected
        if (!this.isReady()) return;
        
        // Create the single step thread
        this.singleStepThread = new SingleStepThread();
        
        // Set as daemon thread
        this.singleStepThread.setDaemon(true);
        
        // Start the single step thread
        this.singleStepThread.start();
    }
    
    // Continue operation
    public void continueExec()
    {
        // Return immediately if not connected
        if (!this.isReady()) return;
        
        // Create the continue thread
        this.continueThread = new ContinueThread();
        
        // Set as daemon thread
        this.continueThread.setDaemon(true);
        
        // Start the continue thread
        this.continueThread.start();
    }
    
    // Stops the running operation
    public void stopExec()
    {
        // The threads clear their fields when they end, so each is read once.
        ContinueThread continueThread = this.continueThread;
        RunUntilThread runUntilThread = this.runUntilThread;
        // To be able to stop an operation the corresponding thread needs to be running
        
        // Does a continue thread exist? 
        if (continueThread != null && continueThread.isAlive())
        {
            // Force halt the continue thread
            continueThread.forceHalt();
        }
        else
        {
            // Does a run until thread exist? 
            if (runUntilThread != null && runUntilThread.isAlive())
            {
                // Force halt the run until thread
                runUntilThread.forceHalt();
            }
            else
            {
                // Does a single step thread exist? 
                if (this.singleStepThread != null && this.singleStepThread.isAlive())
                {
                    // Force halt the single step thread
                    this.singleStepThread.forceHalt();
                }
            }
        }
    }
    
    // Runs until the specified condition is met or the program is manually halted
    public void runUntilExec(Expression condition)
    {
        // Return immediately if not connected
        if (!this.isReady()) return;
        
        // Create the run until thread
        this.runUntilThread = new RunUntilThread(condition);
        
        // Set as daemon thread
        this.runUntilThread.setDaemon(true);
        
        // Start the run until thread
        this.runUntilThread.start();
    }
    
    //
    // Instruction execution handling
    //
    
    // Single step thread
    private SingleStepThread singleStepThread;
    
    // Continue thread
    private ContinueThread continueThread;
    
    // Run until thread
    private RunUntilThread runUntilThread;
    
    // Thread implementation for single step operation
    private class SingleStepThread extends Thread
    {
        // Flag indicating whether the thread should be stopped
        private volatile boolean forcedHalt;
        
        // Flag indicating whether the thread should stop immediately
        private volatile boolean forcedDisconnect;
        
        // Thread's body for single stepping
        public void run()
        {
            // Notify of single step start
            GDB.this.onSingleStepStart();

            // The finally block runs on every exit from this try, including the return after a
            // forced disconnect. So listeners always get onSingleStepEnd, but singleStepThread is
            // only cleared on the normal path.
            try
            {
                // Single step execute the next instruction
                String response = GDB.this.gdbConn.sendCommand("s");

                // Continue only if no forced disconnect has been performed
                if (!this.forcedDisconnect)
                {
                    // Check for forced halt and notify the user
                    if (this.forcedHalt) Logger.info("Single step forced halt.", Logger.BREAKPOINT_COLOR);

                    // Parse response packet type to identify errors
                    GDB.StopReplyPacketType type = GDB.this.parseStopReplyPacketType(response);

                    // Test response type
                    switch (type)
                    {
                        // Stop reply packet type is the one awaited
                        case STOP:
                            // Extract the updated register values from the response and flag changes
                            if (!GDB.this.registers.extractStopReplyRegisterValues(response, true))
                            {
                                // The cache may be partly updated. The final refresh below is
                                // skipped because the type is STOP.
                                Logger.error("ERROR: Could not extract register data from stop reply packet.");
                            }
                            // For STOP the registers come from the stop reply, so no separate "g"
                            // read is sent.
                            break;

                        // Program has exited
                        case EXITED:
                            Logger.warning("WARNING: Program has exited.");
                            // Exit and termination replies carry no register data, so a full
                            // refresh follows after the switch.
                            break;

                        // Program has terminated
                        case TERMINATED:
                            Logger.warning("WARNING: Program has terminated.");
                            break;

                        // Stop reply packet was not recognized
                        case UNKNOWN:
                            // Report the error only if the operation was not forcefully halted
                            if (!this.forcedHalt)
                                Logger.error("ERROR: Unknown stop reply packet type (check GDB log).");
                            // After a forced halt, an unrecognized reply is not reported. The
                            // registers are still refreshed with a full read.
                            break;
                    }

                    // Update all register values if they were not extracted from a stop reply packet
                    if (type != StopReplyPacketType.STOP) GDB.this.updateAllRegisterValues(true);
                }
                else
                {
                    // Forcefully disconnected - return without dereferencing the thread
                    return;
                }
            }
            catch (ConnectionBusyException e)
            {
                // A busy connection skips the command, but listeners still get the end event from
                // the finally block.
                Logger.warning("Could not initiate single step operation. "+e);
            }
            finally
            {
                // Notify of single step end
                GDB.this.onSingleStepEnd(GDB.this.registers);
            }

            // Dereference the thread
            GDB.this.singleStepThread = null;
        }

        // Stop the single step operation gracefully
        public void forceHalt()
        {
            // Set force halt flag
            this.forcedHalt = true;

            // Perform CTRL+C
            GDB.this.gdbConn.sendCtrlC();
        }
        
        // Stop the thread as soon as possible and disconnect
        public void forceDisconnect()
        {
            // Set force disconnect flag
            this.forcedDisconnect = true;

            // Perform CTRL+C
            GDB.this.gdbConn.sendCtrlC();
        }
    }
    
    // Thread implementation for continue operation
    private class ContinueThread extends Thread
	{
        // Flag indicating whether the thread should be stopped
        // Volatile to ensure that any change to this variable is
        // immediately visible to the thread's body
            private volatile boolean forcedHalt;

        // Flag indicating whether the thread should stop immediately
        // Volatile to ensure that any change to this variable is
        // immediately visible to the thread's body
            private volatile boolean forcedDisconnect;

		// Thread's body implementing the continue operation
		public void run()
		{
		    // Number of bytes to read from memory at the PC
			final int bpRegion = 4;
			
			// Holds the response from the GDB server
			String response;
			
            // Holds the current registers values returned by the issued commands
			Registers tempRegValues = new Registers();
			
			// Used to exit the continue operation loop            
			boolean done = false;
			
			// Used to mark if the registers have been updated
            boolean registersUpdated = false;
			
			// Notify of continue start
			GDB.this.onContinueStart();
			
			// Reset the forced halt flag
			this.forcedHalt = false;
			
			// Repeat until the operation is done
			do
			{
				// Each round steps one instruction before sending "c". The step result is tested
				// with watchpoints excluded. A stop requested between rounds stays set, so the
				// next "c" halts.
				try
				{
					// ---------- phase 1: single-step one instruction ----------
                    // Check breakpoints against the values of the temp registers
                    
					// Single step execute the next instruction
					response = GDB.this.gdbConn.sendCommand("s");
					
					// Check if valid packet type was received
					if (response != null && response.startsWith("T"))
					{
						// Extract register values rather than just the PC
						if (tempRegValues.extractStopReplyRegisterValues(response, false))
						{
						    // Set certain internal data structures with the new values, such as memory diff
						    GDB.this.postInstructionExecOperations(tempRegValues, false);
						    
							// Check if a breakpoint requires the program to halt
							if (!GDB.this.shouldContinueFromSingleStep(tempRegValues, false))
							{
								// Extract and store register values including the PC
								if (!GDB.this.registers.extractStopReplyRegisterValues(response, true))
							        Logger.error("ERROR: Could not extract register data from stop reply packet.");
								
								// This marks the cache as filled from a stop reply, so the full
								// "g" read after the loop is skipped.
								registersUpdated = true;
								
								// Set the done flag to exit the continue operation
								done = true;
							}
						}
						else
						{
							// A step reply whose registers cannot be parsed ends the operation,
							// and a full register refresh follows.
							Logger.error("ERROR: Could not extract register data from stop reply packet.");
							// This ends the loop after the step. No "c" is sent this round.
							done = true;
						}
					}
					else
					{
						// Only replies starting with "T" are accepted after a single step. Exit or
						// termination here ends the operation, with a full register refresh.
						Logger.error("ERROR: Unrecognized stop reply packet (check GDB log).");
						done = true;
					}
					
					// Check if operation was not completed
					if (!done)
					{
						// ---------- phase 2: continue running program on the target ----------
						
						// Read memory at the PC
						response = GDB.this.gdbConn.sendCommand("m"+Util.longToHex(tempRegValues.getValue(Registers.PC), 8)+","+bpRegion);

						// Initiate the continue operation
						response = GDB.this.gdbConn.sendCommand("c");

						// Continue only if no forced disconnect has been performed
						if (!this.forcedDisconnect)
						{
							// Parse stop reply packet to determine the reason why the continue operation has been stopped
							switch (GDB.this.parseStopReplyPacketType(response))
							{
								// Stop packet received
							    case STOP:
							    {
							        // Extract register values rather than just the PC
							        if (tempRegValues.extractStopReplyRegisterValues(response, false))
							        {
							            // Set certain internal data structures with the new values, such as memory diff
						                GDB.this.postInstructionExecOperations(tempRegValues, false);
						                
								        // Check if a breakpoint requires the program to halt
								        if (!GDB.this.shouldContinue(tempRegValues, this.forcedHalt, true))
								        {
								            // Phase 2 keeps going only on HIT_AND_CONTINUE. Any
								            // other result, including no breakpoint hit after a
								            // Ctrl+C halt, stops here. Phase 1 instead stops only
								            // on HIT_AND_HALT.
								            if (!GDB.this.registers.extractStopReplyRegisterValues(response, true))
							                    Logger.error("ERROR: Could not extract register data from stop reply packet.");

								            // This works like phase 1, so the final full refresh
								            // is skipped.
								            registersUpdated = true;
						                    done = true;
								        }
							        }
							        else
							        {
							            // The cache is not updated from this reply. The full
							            // refresh after the loop fills it.
							            Logger.error("ERROR: Could not extract register data from stop reply packet.");
							            done = true;
							        }
								    // If neither a halt nor an extraction failure occurred, done
								    // stays false and another step-then-continue round follows.
								    break;
							    }

								// Program exited
								case EXITED:
									// registersUpdated stays false, so all registers are read with
									// "g" after the loop.
									Logger.warning("WARNING: Program has exited.");
									done = true;
									break;
									
								// Program terminated
								case TERMINATED:
									// As with exit, a full register refresh follows.
									Logger.warning("WARNING: Program has terminated.");
									done = true;
									break;
									
								// Unknown response type
								case UNKNOWN:
									// Unlike single step, this is reported even after a forced
									// halt.
									Logger.error("ERROR: Unknown stop reply packet type (check GDB log).");
									done = true;
									break;
							}
						}
						else
						{
							// Execution forcefully disconnected, cannot continue
							return;
						}
					}
				}
				catch (ConnectionBusyException e)
				{
					// A busy connection ends the operation. Listeners still get onContinueEnd with
					// the refreshed registers.
					Logger.warning("Could not initiate continue operation. "+e);
					// The refresh after the loop may also hit a busy connection. It then leaves
					// the cache unchanged.
					done = true;
				}
				
			} while (!done);
			
			// Update all register values if they were not extracted from a stop reply packet
            if (!registersUpdated) GDB.this.updateAllRegisterValues(true);
            
            // Notify of continue ending
            GDB.this.onContinueEnd(GDB.this.registers, this.forcedHalt);
            
            // Deference the continue thread
            GDB.this.continueThread = null;
		}
		
		// Creates a new Continue thread
		public ContinueThread()
		{
		    
		}
		
		// Stop the continue operation as soon as possible but gracefully
		public void forceHalt()
		{
			// Set force halt flag
			this.forcedHalt = true;
			
			// Perform CTRL+C
			GDB.this.gdbConn.sendCtrlC();
		}
		
		// Stop the thread as soon as possible and disconnect
		public void forceDisconnect()
		{
			// Set force disconnect flag
			this.forcedDisconnect = true;
			
			// Perform CTRL+C
			GDB.this.gdbConn.sendCtrlC();
		}
	}
    
    // Implementation of the run until operation
    private class RunUntilThread extends Thread
    {
        // BREAK instruction mask and comparison value
        private static final long brk_mask = 0xFFFFF83FL;
        /**
         * An instruction word counts as BREAK when its bits selected by brk_mask equal brk_cmp.
         * Bits cleared in the mask are ignored.
         */
        private static final long brk_cmp = 0x003DA03AL;
        
        // The halt condition
        private Expression haltCondition;
        
        // Flag indicating whether the thread should be stopped
        // Volatile to ensure that any change to this variable is
        // immediately visible to the thread's body
        private volatile boolean forcedHalt;

        // Flag indicating whether the thread should stop immediately
        // Volatile to ensure that any change to this variable is
        // immediately visible to the thread's body
        private volatile boolean forcedDisconnect;
        
        // Thread's body
        public void run()
        {
            // Holds the response from the GDB server
            String response;
                        
            // Will hold the current registers values set by the single step operation
            Registers tempRegValues = new Registers();
            
            // Notify of run until start
            GDB.this.onContinueStart();
            
            // Start the run until operation
            while (!this.forcedHalt && !this.forcedDisconnect)
            {
                // Every instruction is single-stepped and the condition evaluated in between.
                // forceHalt and forceDisconnect send no Ctrl+C, so they take effect only when the
                // loop checks its flags before the next step.
                try
                {
                    // Single step execute the next instruction
                    response = GDB.this.gdbConn.sendCommand("s");

                    // Check if valid packet type was received
                    if (response != null && response.startsWith("T"))
	    			{
                        // Extract register values rather than just the PC
                        if (tempRegValues.extractStopReplyRegisterValues(response, false))
                        {
                            // Set certain internal data structures with the new values, such as memory diff
                            GDB.this.postInstructionExecOperations(tempRegValues, false);
                            
                            // Does the condition pass?
                            if (haltCondition.evaluateCondition())
                            {
                                // Stop the operation
                                Logger.info("BRKPT: Condition '"+this.haltCondition.getSingleLineExpressionString()+"' met @ "+Util.longToHex(tempRegValues.getValue(Registers.PC),8)+".", Logger.BREAKPOINT_COLOR);
                                // The condition is tested before the BREAK check. When both apply
                                // at the same PC, only the condition message is logged.
                                break;
                            }
                            
                            // Are we at a software breakpoint
	    					if (this.checkIsBreak(tempRegValues.getValue(Registers.PC)))
                            {
                                // Stop the operation
                                Logger.info("BRKPT: Software breakpoint @ "+Util.longToHex(tempRegValues.getValue(Registers.PC),8), Logger.BREAKPOINT_COLOR);
                                // The BREAK check disassembles the word at the new PC, which costs
                                // one more memory read per step.
                                break;
                            }
                        }
		                else
                        {
                            // Stop the operation and report an error
                            Logger.error("ERROR: Could not extract register values.");
		                    // Leaving through break rather than return still runs the refresh and
		                    // end notification below.
		                    break;
                        }
                    }
                    else
                    {
                        Logger.error("ERROR: Unrecognized stop reply packet (check GDB log).");
                        // Any reply not starting with "T" ends the operation; the refresh and end
                        // notification below still run.
                        break;
                    }
                }
                catch(ConnectionBusyException e)
                {
                    Logger.warning("Could not initiate run until operation. "+e);
                    // The refresh after the loop may also hit a busy connection.
                    break;
                }
            }
            
            // Return immediately if the operation has been forcefully disconnected
            if (this.forcedDisconnect) return;
            
            // Update all registers' value and flag if they have changed
            GDB.this.updateAllRegisterValues(true);
            
            // If the program has been manually halted inform the user
            if (this.forcedHalt) Logger.info("STOPPED: Program stopped at @ "+Util.longToHex(GDB.this.registers.getValue(Registers.PC), 8), Logger.BREAKPOINT_COLOR);
            
            // Notify of the end of the run until operation
            GDB.this.onContinueEnd(GDB.this.registers, this.forcedHalt);
            
            // Deference the run until thread
            GDB.this.runUntilThread = null;
        }
        
        // Constructor
        public RunUntilThread(Expression haltCondition)
        {
            // Store the halting condition
            this.haltCondition = haltCondition;
        }
        
        // Stop the run until operation as soon as possible but gracefully
        public void forceHalt()
        {
            // Set force halt flag
            this.forcedHalt = true;
        }
        
        // Stop the thread as soon as possible and disconnect
        public void forceDisconnect()
        {
            // Set force disconnect flag
            this.forcedDisconnect = true;
        }
        
        // Helper method to check if a BREAK instruction is being executed
        private boolean checkIsBreak(long address) throws ConnectionBusyException
        {
            // Disassemble instruction at the specified address
            Instruction instr = disassembler.disassemble(address);
            
            // Return the result  
            return (instr.getWord() & brk_mask) == brk_cmp;
        }
    }
    
    // Single step operation start event handler
    private void onSingleStepStart()
    {
        //
        // Inform listeners of single step start
        //
        
        Iterator<DebugEventListener> iter = this.debugEventListeners.iterator();
        // Listeners run on the worker thread, not on the thread that called singleStepExec.
        while (iter.hasNext())
        {
            // Report to this listener
            iter.next().onSingleStepStart(this);
        }
    }
    
    // Single step operation end event handler
    private void onSingleStepEnd(Registers registers)
    {
        // Set certain internal data structures with the new values, such as memory diff
        this.postInstructionExecOperations(registers, true);
    
        //
        // Inform listeners of single step end
        //
        
        Iterator<DebugEventListener> iter = this.debugEventListeners.iterator();
        // postInstructionExecOperations with true runs first, so listeners see live memory already
        // merged with what condition evaluation read.
        while (iter.hasNext())
        {
            // Report to this listener
            iter.next().onSingleStepEnd(this, registers);
        }
    }
    
    // Continue operation start event handler
    private void onContinueStart()
    {
        //
        // Inform listeners of continue operation start
        //
        
        Iterator<DebugEventListener> iter = this.debugEventListeners.iterator();
        // Run-until reuses the continue start and end events, so listeners cannot tell the two
        // operations apart.
        while (iter.hasNext())
        {
            // Report to this listener
            iter.next().onContinueStart(this);
        }
    }
    
    // Continue operation end event handler
    private void onContinueEnd(Registers registers, boolean forcedHalt)
    {
        // Set certain internal data structures with the new values, such as memory diff
        this.postInstructionExecOperations(registers, true);
        
        //
        // Inform listeners of continue operation end
        //
        
        Iterator<DebugEventListener> iter = this.debugEventListeners.iterator();
        // forcedHalt passes through as given. Run-until passes true only for a manual stop.
        while (iter.hasNext())
        {
            // Report to this listener
            iter.next().onContinueEnd(this, registers, forcedHalt);
        }
    }
    
    // Returns true only if a breakpoint was hit and the operation should continue automatically
    // @param registerValues the instance holding the register's values to match against
    private boolean shouldContinue(Registers registerValues, boolean forcedHalt, boolean includeWatchpoints)
    {
        // No update of the register data is needed, assume that all have already
        // been set prior to the calling this method
        
        // Check if any breakpoints have been hit and decide if the operation
        // should continue automatically
        return this.breakpoints.testBreakpoints(this, registerValues, forcedHalt, includeWatchpoints) ==
                Breakpoint.TestResult.HIT_AND_CONTINUE;
    }
    
    // Returns true unless a breakpoint was hit that requires the operation to halt
    // @param registerValues the instance holding the register's values to match against
    // @param includeWatchpoints indicates whether watchpoints should be tested
    private boolean shouldContinueFromSingleStep(Registers registerValues, boolean includeWatchpoints)
    {
        // No update of the register data is needed, assume that all have already
        // been set prior to the calling this method
        
        // Check if any breakpoints have been hit and decide if the operation
        // should continue automatically
        return this.breakpoints.testBreakpoints(this, registerValues, false, includeWatchpoints) !=
                Breakpoint.TestResult.HIT_AND_HALT;
    }
    
    // Sets certain internal data structures with the new values after an instruction execution
    // @param generateMemDiffs whether memory differences should be generated
    private void postInstructionExecOperations(Registers registers, boolean generateMemDiffs)
    {
        // Update and provide registers to the shared expression evaluator
        ExpressionEvaluator.getSharedInstance().setRegisterValues(registers);

        // Set the operation mode of the live memory instance according to the diff flag
        this.memory.setOperationMode(true, generateMemDiffs ? Memory.DiffMode.DO_DIFF : Memory.DiffMode.NO_DIFF);

        // Per-step calls pass false. The call made when an operation ends passes true, which folds
        // everything condEvalMemory gathered during the run into the live instance once.
        // condEvalMemory is then cleared, and its first mode argument stays false until the next
        // step sets it back to true.
        if (generateMemDiffs)
        {
            // Copy the contents recorded by the condition evaluation memory
            // instance into the live memory instance
            this.memory.updateWith(this.condEvalMemory);

            // Clear all previous differences and/or actual memory contents
            this.condEvalMemory.clear();

            // Set the operation mode of the condition evaluation memory instance
            this.condEvalMemory.setOperationMode(false, Memory.DiffMode.DO_DIFF);
        }
        else
        {
            // Set the operation mode of the condition evaluation memory instance
            this.condEvalMemory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        }
    }
    
    //
    // Breakpoints handling
    //
    
    // Recognized stop reply packet types
    private static enum StopReplyPacketType { STOP, EXITED, TERMINATED, UNKNOWN }
    
    // Helper method to parse and check the type of a stop reply packet
    private StopReplyPacketType parseStopReplyPacketType(String response)
    {
        // Check for valid response packets
        if (response != null && response.length() > 0)
        {
            // Return the decoded type
            switch (response.charAt(0))
            {
                // Stop reply packet
                case 'T': return StopReplyPacketType.STOP;

                // Program exited packet
                case 'W': return StopReplyPacketType.EXITED;
                    
                // Program terminated packet
                case 'X': return StopReplyPacketType.TERMINATED;
            }
        }
        
        // An unhandled response packet has been received
            return StopReplyPacketType.UNKNOWN; 
    }
    
    // Adds a breakpoint of the specified type to the specified memory address
    public boolean addBreakpoint(Breakpoints.Type type, long address)
    {
        // Return immediately if not connected
        if (!this.isReady()) return false;
        
        // This returns false without a session, the same as a failed add.
        return this.breakpoints.addBreakpoint(type, address);
    }
    
    // Removes the breakpoint of the specified type at the specified memory address
    public boolean removeBreakpoint(Breakpoints.Type type, long address)
    {
        // Return immediately if not connected
        if (!this.isReady()) return false;
        
        // Without a session there is nothing to remove, so this returns false.
        return this.breakpoints.removeBreakpoint(type, address);
    }
    
    // Removes the specified breakpoint - GDB must be connected
    public boolean removeBreakpoint(Breakpoint breakpoint)
    {
        // Return immediately if not connected
        if (!this.isReady()) return false;
        
        // This works the same as removing by type and address.
        return this.breakpoints.removeBreakpoint(breakpoint);
    }
    
    // Returns true if a breakpoint of the specified type at the specified address exists
    public boolean hasBreakpoint(Breakpoints.Type type, long address)
    {
        // Breakpoints instance will not exist if GDB is not connected
        return this.breakpoints != null ? this.breakpoints.hasBreakpoint(type, address) : false;        
    }
    
    // Returns a previously added breakpoint with the specified type and address or null if
    // a matching breakpoint doesn't exist
    public Breakpoint getBreakpoint(Breakpoints.Type type, long address)
    {
        // Breakpoints instance will not exist if GDB is not connected
        return this.breakpoints != null ? this.breakpoints.getBreakpoint(type, address) : null; 
    }
    
    // Returns a collection of all previously added breakpoints of the specified type
    public Collection<Breakpoint> getAllBreakpoints(Breakpoints.Type type)
    {
        // Breakpoints instance will not exist if GDB is not connected
        return this.breakpoints != null ? this.breakpoints.getAllBreakpoints(type) : null; 
    }
    
    // Sets the breakpoint as defined by breakpoint to enabled or disabled - GDB must be connected
    // @param breakpoint the breakpoint to be enabled or disabled
    // @param enable the flag indicating whether a breakpoint shall be enabled or disabled
    public boolean setBreakpointEnabled(Breakpoint breakpoint, boolean enable)
    {
      // Breakpoints instance will not exist if GDB is not connected
      if (this.isReady())
        return this.breakpoints.setBreakpointEnabled(breakpoint, enable);
      else
          return false;
    }
    
    // Adds a breakpoint listener to this GDB instance
    public void addBreakpointListener(BreakpointListener listener)
    {
        // The breakpoint listener will only be added when GDB is connected
        if (this.isReady())
            this.breakpoints.addBreakpointListener(listener);
    }
    
    // Removes a breakpoint listener to this GDB instance
    public boolean removeBreakpointListener(BreakpointListener listener)
    {
        // Listeners are not carried between sessions, because each session creates a new
        // Breakpoints instance.
        if (this.isReady())
            // GDB is connected - send request to breakpoints instance
            return this.breakpoints.removeBreakpointListener(listener);
        else
            // GDB is not connected; listener has not been added - return false
            return false;
    }
    
    //
    // Memory contents retrieval
    //
    
    // Adds a memory listener to this GDB instance
    public void addMemoryListener(MemoryListener listener)
    {
        // The memory listener will only be added when GDB is connected
        if (this.isReady())
            this.memory.addMemoryListener(listener);
    }
    
    // Removes a memory listener from this GDB instance
    public boolean removeMemoryListener(MemoryListener listener)
    {
        // false also covers a listener never added, because adding needs a session.
        return this.isReady() ? this.memory.removeMemoryListener(listener) : false;
    }
    
    // Gets the 4 (32-bit) bytes located at the specified address
    public long getContent32(long address) throws ConnectionBusyException
    {
        // Getters only check that memory exists, not that a session is ready. Before any session
        // they read through the instance made in the constructor, and after clear() they return
        // -1.
        return this.memory != null ? this.memory.getContent32(address) : -1;
    }
    
    // Sets the 4 (32-bit) bytes located at the specified address
    public void setContent32(long address, long value) throws ConnectionBusyException
    {
        // Return immediately if GDB is not connected
        if (!this.isReady()) return;
        
        // Setters do need a ready session, unlike the getters. The expression evaluator reads
        // through its own instance, which must read the new contents.
        this.condEvalMemory.clear();
        this.memory.setContent32(address, value);
    }
    
    // Sets the 4 (32-bit) bytes located at the specified addresses to a specific value
    public void fillContents32(long startAddress, long endAddress, long value) throws ConnectionBusyException
    {
        // Return immediately if GDB is not connected
        if (!this.isReady()) return;
        
        // Without a session this fill does nothing and reports no error.
        this.condEvalMemory.clear();
        this.memory.fillContents32(startAddress, endAddress, value);
    }
    
    // Gets the 2 (16-bit) bytes located at the specified address
    public int getContent16(long address) throws ConnectionBusyException
    {
        // This follows the same rule as getContent32: -1 only when memory is null.
        return this.memory != null ? this.memory.getContent16(address) : -1;
    }
    
    // Sets the 2 (16-bit) bytes located at the specified address to a specific value
    public void setContent16(long address, int value) throws ConnectionBusyException
    {
        // Return immediately if GDB is not connected
        if (!this.isReady()) return;
        
        // Without a session this write does nothing and reports no error.
        this.condEvalMemory.clear();
        this.memory.setContent16(address, value);
    }
    
    // Sets the 2 (16-bit) bytes located at the specified addresses to a specific value
    public void fillContents16(long startAddress, long endAddress, int value) throws ConnectionBusyException
    {
        // Return immediately if GDB is not connected
        if (!this.isReady()) return;
        
        // Without a session this fill does nothing and reports no error.
        this.condEvalMemory.clear();
        this.memory.fillContents16(startAddress, endAddress, value);
    }
    
    // Gets the byte located at the specified address
    public short getContent8(long address) throws ConnectionBusyException
    {
        // -1 is returned only after clear() sets memory to null.
        return this.memory != null ? this.memory.getContent8(address) : -1;
    }
    
    // Sets the byte located at the specified address to a specific value
    public void setContent8(long address, short value) throws ConnectionBusyException
    {
        // Return immediately if GDB is not connected
        if (!this.isReady()) return;
        
        // Without a session this write does nothing and reports no error.
        this.condEvalMemory.clear();
        this.memory.setContent8(address, value);
    }
  
    // Sets the 1 (8-bit) byte located at the specified addresses to a specific value
    public void fillContents8(long startAddress, long endAddress, short value) throws ConnectionBusyException
    {
        // Return immediately if GDB is not connected
        if (!this.isReady()) return;
        
        // Without a session this fill does nothing and reports no error.
        this.condEvalMemory.clear();
        this.memory.fillContents8(startAddress, endAddress, value);
    }
    
    // Gets the 4 (32-bit) bytes located at the specified address using the quick access
    public long getContent32Quick(long address) throws ConnectionBusyException
    {
        // This falls back to -1 only when memory is null.
        return this.memory != null ? this.memory.getContent32Quick(address) : -1;
    }
    
    // Gets the 2 (16-bit) bytes located at the specified address using the quick access
    public int getContent16Quick(long address) throws ConnectionBusyException
    {
        // This falls back to -1 only when memory is null.
        return this.memory != null ? this.memory.getContent16Quick(address) : -1;
    }
    
    // Gets the byte located at the specified address using the quick access
    public short getContent8Quick(long address) throws ConnectionBusyException
    {
        // This falls back to -1 only when memory is null.
        return this.memory != null ? this.memory.getContent8Quick(address) : -1;
    }
    
    // Gets the words located at the specified address range; if no memory
    // instance exists, an array filled with -1's is returned
    // @param startAddress the start (inclusive) address of the range
    // @param endAddress the end (exclusive) address of the range
    public long[] getContents32(long startAddress, long endAddress) throws ConnectionBusyException
    {
        // The fallback keeps the word count a real read would give. For example, 0x1000 to 0x1010
        // gives four entries of -1.
        if (this.memory != null)
            return this.memory.getContents32(startAddress, endAddress);
        else
        {            
            // Ensure start and end address are aligned on a word boundary
            Memory.checkAddress32(startAddress, endAddress);
            
            // Create a new array with a size corresponding to the number of words in the specified range
            long[] values = new long[((int)(endAddress-startAddress))/Memory.FULL_WORD_SIZE];
            
            // Fill the array with -1's
            for(int i=0; i<values.length; i++) values[i] = -1;
            
            // Return the data
            return values;
        }
    }
    
    // Gets the half-words located at the specified address range; if no memory
    // instance exists, an array filled with -1's is returned
    // @param startAddress the start (inclusive) address of the range
    // @param endAddress the end (exclusive) address of the range
    public int[] getContents16(long startAddress, long endAddress) throws ConnectionBusyException
    {
        // For example, 0x1000 to 0x1010 gives eight half-word entries of -1.
        if (this.memory != null)
            return this.memory.getContents16(startAddress, endAddress);
        else
        {            
            // Ensure start and end address are aligned on a half-word boundary
            Memory.checkAddress16(startAddress, endAddress);
            
            // Create a new array with a size corresponding to the number of half-words in the specified range
            int[] values = new int[((int)(endAddress-startAddress))/Memory.HALF_WORD_SIZE];
            
            // Fill the array with -1's
            for(int i=0; i<values.length; i++) values[i] = -1;
            
            // Return the data
            return values;
        }
    }
    
    // Gets the bytes located at the specified address range; if no memory
    // instance exists, an array filled with -1's is returned
    // @param startAddress the start (inclusive) address of the range
    // @param endAddress the end (exclusive) address of the range
    public short[] getContents8(long startAddress, long endAddress) throws ConnectionBusyException
    {
        // Bytes need no alignment check. An end below start gives a negative size, and Java then
        // throws NegativeArraySizeException.
        if (this.memory != null)
            return this.memory.getContents8(startAddress, endAddress);
        else
        {
            // Create a new array with a size corresponding to the number of bytes in the specified range
            short[] values = new short[(int)(endAddress-startAddress)];
        
            // Fill the array with -1's
            for(int i=0; i<values.length; i++) values[i] = -1;
            
            // Return the data
            return values;
        }
    }
    
    // Maps the specified address range in the memory instance - GDB must be connected
    public void mapAddressRange(long startAddress, long endAddress) throws ConnectionBusyException
    {
        // Without a session the range is not mapped and no error is reported.
        if (this.isReady())
            this.memory.mapAddressRange(startAddress, endAddress);
    }
    
    // Returns an iterator over the memory differences within the specified address range,
    // or null if no memory instance exists
    // @param startAddress the starting address of the range considered for the iterator
    // @param endAddress the ending address of the range considered for the iterator
    public Memory.DiffIterator getDiffIterator32(long startAddress, long endAddress)
    {
        // This is null only after clear(). Before any session it still uses the instance made in
        // the constructor.
        return this.memory != null ? this.memory.getDiffIterator32(startAddress, endAddress) : null;
    }
    
    /**
     * This is the half-word form of getDiffIterator32, with the same null rule.
     */
    public Memory.DiffIterator getDiffIterator16(long startAddress, long endAddress)
    {
        return this.memory != null ? this.memory.getDiffIterator16(startAddress, endAddress) : null;
    }
    
    /**
     * This is the byte form of getDiffIterator32, with the same null rule.
     */
    public Memory.DiffIterator getDiffIterator8(long startAddress, long endAddress)
    {
        return this.memory != null ? this.memory.getDiffIterator8(startAddress, endAddress) : null;
    }
    
    // Returns an iterator over the memory contents within the specified address range,
    // or null if no memory instance exists
    // @param startAddress the starting address of the range considered for the iterator
    // @param endAddress the ending address of the range considered for the iterator
    public Memory.ContentIterator getContentIterator32(long startAddress, long endAddress)
    {
        // This is null only after clear().
        return this.memory != null ? this.memory.getContentIterator32(startAddress, endAddress) : null;
    }
    
    /**
     * This is the half-word form of getContentIterator32, with the same null rule.
     */
    public Memory.ContentIterator getContentIterator16(long startAddress, long endAddress)
    {
        return this.memory != null ? this.memory.getContentIterator16(startAddress, endAddress) : null;
    }

    /**
     * This is the byte form of getContentIterator32, with the same null rule.
     */
    public Memory.ContentIterator getContentIterator8(long startAddress, long endAddress)
    {
        return this.memory != null ? this.memory.getContentIterator8(startAddress, endAddress) : null;
    }
    
    //
    // Terminal
    //
    
    // Adds a terminal listener to this GDB instance
    public void addTerminalListener(TerminalListener listener)
    {
        // The terminal listener will only be added when GDB is connected
        if (this.isReady())
            this.terminal.addTerminalListener(listener);
    }
    
    // Removes a terminal listener from this GDB instance
    public boolean removeTerminalListener(TerminalListener listener)
    {
        // Each launch creates a new Terminal, so listeners must be added again for each session.
        return this.isReady() ? this.terminal.removeTerminalListener(listener) : false;
    }
    
    // Sends the specified text to the terminal
    public void sendTextToTerminal(String text)
    {
        // Without a session, the text is dropped silently.
        if (this.isReady())
            this.terminal.sendText(text);
    }
    
    //
    // Trace
    //
    
    // Adds a trace listener to this GDB instance
    public void addTraceListener(TraceListener listener)
    {
        // The trace listener will only be added when GDB is connected
        if (this.isReady())
            this.trace.addTraceListener(listener);
    }
    
    // Removes a trace listener from this GDB instance
    public boolean removeTraceListener(TraceListener listener)
    {
        // Each launch creates a new Trace, so listeners do not carry over.
        return this.isReady() ? this.trace.removeTraceListener(listener) : false;
    }
    
    // Clears all recorded trace sequences
    public void clearTraceSequences()
    {
        // trace is null before the first launch and after clear().
        if (this.trace != null)
            this.trace.clear();
    }
    
    // Memory instances
    private Memory memory;
    /**
     * This is the instance the shared expression evaluator reads through. memory serves the public
     * getters and listeners, and it is merged with this one when an operation ends.
     */
    private Memory condEvalMemory;
    
    // Session passive listeners list
    private Vector<SessionListener> sessionListeners = new Vector<SessionListener>();
    
    // Debugging events listeners list
    private Vector<DebugEventListener> debugEventListeners = new Vector<DebugEventListener>();
    
    // GDB networking instance
    private GDBConnection gdbConn = new GDBConnection();
    
    // GDB port number to use for this connection
    private int gdbPortNum;
    
    // SREC filename
    private String srecFileName;
    
    // The corresponding ELF file
    private String elfFileName;
    
    // JTAG cable name that the embedded system is connected to
    private String cable;
    
    // The program's starting address
    private long startAddress;
    
    // Registers
    private Registers registers = new Registers();
    
    // Disassembler
    private Disassembler disassembler;
    
    // Breakpoints
    private Breakpoints breakpoints;
    
    // Symbols
    private Symbols symbols;
    
    // Source code
    private SourceCode sourceCode;
    
    // Terminal
    private Terminal terminal;
    
    // Trace
    private Trace trace;
    
    // Flag indicating if the GDB session has been launched
    private boolean launched;
}
