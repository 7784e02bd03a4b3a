package monitor.gdb.trace;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.GDBConnection;
import monitor.gdb.Registers;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.SessionListener;
import monitor.gdb.event.TraceListener;
import monitor.misc.NodeLinkedList;
import monitor.misc.Tree;

/**
 * Interfaces between GDB and the rest of the application to control and use
 * the on-chip hardware trace.
 * <p>
 * The GDB stub's support for trace is accessed through "qPart:trace" packets.
 */
public class Trace implements DebugEventListener, SessionListener {
  
  /** Signals listeners when trace update/populate activities start and stop. */
  private Vector<TraceListener> traceListeners;
  
  /** Trace sequence used for debug mode. */
  private Sequence debugSeq;
  
  /** Trace sequence used for pure mode. */
  private Sequence pureSeq;
  
  /** Object that communicates with GDB to update the trace sequences. */
  private UpdateThread updateThread;
  
  /** Used to send commands to the monitored application. */
  private GDB gdb;
  
  /** Used to send commands to GDB. */
  private GDBConnection gdbConn;
  
  /** True if the trace buffer was reset and set up correctly.
   * This boolean may be false due to a trace buffer access error. The most
   * obvious reason for such an error is when the trace buffer is absent from
   * the system. */
  private boolean setup;
  
  /** True if the trace is enabled and is getting updated. */
  private boolean enabled;
  
  /** String prefix for commands sent to GDB to access the trace buffer. */
  private static final String SETUP_CMD_PREFIX = "qPart:trace:setup::";
  
  /** Designed to clear the trace buffer when sent to GDB to setup the trace. */
  private static final String RESET_FLAGS = "o";
  
  /** Flags for enabling certain trace parameters. */
  private static final String SETUP_FLAGS = "OXflsd";
  
  /**
   * Size of a pair of messages as defined by GDB's trace API. */
  private static final int MESSAGE_PAIR_SIZE = 9;
  
  /**
   * Size of one message as defined by GDB's trace API. */
  private static final int MESSAGE_ONE_SIZE = 5;
  
  /**
   * Constructor.
   * @param gdb the <code>GDB</code> object that is sending commands to the
   *     monitored application; this parameter is required to retrieve the
   *     position in the program from which to start trace population
   * @param gdbConn the <code>GDBConnection</code> object that is connected to
   *     GDB; this class requires <code>gdbConn</code> to be able to communicate
   *     with the trace buffer
   */
  public Trace(GDB gdb, GDBConnection gdbConn) {
    this.gdb = gdb;
    this.gdbConn = gdbConn;
    setup = false;
    traceListeners = new Vector<TraceListener>();
    debugSeq = new Sequence("debug");
    pureSeq = new Sequence("pure");
    
    // Register listeners
    gdb.addSessionListener(this);
    gdb.addDebugEventListener(this);
    
    // Create update thread
    updateThread = new UpdateThread();
    // Daemon, because run() never returns; a non-daemon thread would keep the JVM running after
    // the application exits.
    updateThread.setDaemon(true);
    updateThread.start();
  }
  
  
  /**
   * Adds a trace listener.
   * @param listener the trace listener to add
   */
  public void addTraceListener(TraceListener listener) {
    traceListeners.add(listener);
  }

  
  /**
   * Removes a trace listener.
   * @param listener the trace listener to remove
   * @return <code>true</code> if <code>listener</code> was removed properly;
   *     <code>false</code> otherwise
   */
  public boolean removeTraceListener(TraceListener listener) {
    return traceListeners.remove(listener);
  }
  
  
  /**
   * Clears all trace data.
   */
  public void clear() {
    debugSeq.clear();
    pureSeq.clear();
    resetTraceBuffer();
  }
  
  
  /**
   * Initializes the trace functionality.
   */
  public void launch() {
    // Cleared first so debug events that arrive while the buffer is reset and the PTF is read do
    // not trigger resets or updates.
    enabled = false;
    
    // Reset trace buffer
    resetTraceBuffer();
      
    // Clear trace data
    debugSeq.clear();
    pureSeq.clear();
    
    // Initialize trace
    long exceptionAddress = extractExceptionAddress();
    // -1 means the PTF lookup failed, and the trace then stays disabled even if the buffer reset
    // succeeded.
    if (exceptionAddress != -1) {
      debugSeq.setExceptionAddress(exceptionAddress);
      pureSeq.setExceptionAddress(exceptionAddress);
    }
    else setup = false;
  
    // Set enabled status
    enabled = setup;
  }
  
  
  // Implementation of the DebugEventListener and SessionListener interfaces
  // See the API for information on what actions need to be taken for each
  // method.
  public void onGDBSessionStart(GDB gdb) {
    // Do nothing
  }
  /**
   * Only the debug event registration is dropped; this object stays a session listener, so
   * onGDBSessionClear still reaches it.
   */
  public boolean onGDBSessionEnd(GDB gdb) {
    // Unregister from receiving GDB events
    gdb.removeDebugEventListener(this);
    return true;
  }
  public void onGDBSessionClear() {
    clear();
  }
  public void onSingleStepStart(GDB gdb) {
    // The buffer is cleared before every step or continue, so the update that follows reads only
    // what that run produced, starting at offset 0. The previous run's update reads it first.
    if (enabled) {
      updateThread.awaitRead();
      resetTraceBuffer();
    }
  }
  public void onSingleStepEnd(GDB gdb, Registers registers) {
    if (enabled) update(MarkerBlock.SINGLE_STEP_CMD_MARKER, null);
  }
  public void onContinueStart(GDB gdb) {
    if (enabled) {
      updateThread.awaitRead();
      resetTraceBuffer();
    }
  }
  public void onContinueEnd(GDB gdb, Registers registers, boolean forcedHalt) {
    // A forced halt ends the run with a user halt marker; otherwise the run is recorded as a
    // breakpoint stop.
    if (enabled) update(MarkerBlock.CONTINUE_CMD_MARKER, 
        forcedHalt ? MarkerBlock.USER_HALT_MARKER : MarkerBlock.BREAKPOINT_MARKER);
  }
  
  
  /** Enumeration of the different sequence types that can be returned. */
  public enum SequenceType { DEBUG, PURE };
  
  
  /**
   * Get a reference to a trace sequence, specified by type.
   * @param type the type of the desired trace sequence
   * @return the desired trace sequence
   */
  public Sequence getSequence(SequenceType type) {
    switch (type) {
      case DEBUG:
        return debugSeq;
      case PURE:
        return pureSeq;
      default:
        throw new IllegalArgumentException("Invalid sequence type.");
    }
  }

  
  /**
   * Resets the trace buffer so a new trace can be collected. Sets
   * <code>setup</code> to <code>true</code> if the trace buffer resets
   * properly; sets <code>setup</code> to <code>false</code> if the trace
   * buffer cannot be reset.
   */
  private void resetTraceBuffer() {
    // Cleared first so every early return below leaves setup false.
    setup = false;
    
    // Reset trace
    try {
      // The reset flags go first. The setup flags are sent only after the reset replies OK, and
      // any other reply leaves the trace disabled.
      String response = gdbConn.sendCommand(SETUP_CMD_PREFIX + RESET_FLAGS);
      if (!"OK".equals(response)) {
        Logger.warning("WARNING: Could not reset trace. Trace is disabled.");
        return;
      }
      
      // Setup trace after it was successfully reset above
      response = gdbConn.sendCommand(SETUP_CMD_PREFIX + SETUP_FLAGS);
      if (!"OK".equals(response)) {
        Logger.warning("WARNING: Could not set up trace. Trace is disabled.");
        return;
      }
    } catch (ConnectionBusyException e) {
      Logger.warning("Could not reset trace buffer. (" + e + ")");
      return;
    }
    
    setup = true;
  }
  

  /**
   * A call to this method signals the beginning of a trace update/read
   * operation.
   */
  private void onTraceUpdateStart() {
    // Call listeners
    Iterator<TraceListener> iter = traceListeners.iterator();
    while (iter.hasNext()) iter.next().onTraceUpdateStart(this);
  }
  
  
  /**
   * A call to this method signals the completion of a trace update/read
   * operation.
   */
  private void onTraceUpdateComplete() {
    // Call listeners
    Iterator<TraceListener> iter = traceListeners.iterator();
    while (iter.hasNext()) iter.next().onTraceUpdateComplete(this);
  }
  
  
  /**
   * Updates the trace by reading from the trace buffer starting from where
   * the last update ended.
   * @param beginBlock if not NULL, these are placed before the first block of
   * instructions that is processed
   * @param endBlock if not NULL, these are placed after the last block of
   * instructions that is processed
   */
  private void update(Block beginBlock, Block endBlock) {
    updateThread.startUpdate(beginBlock, endBlock);
  }
  
  
  /**
   * Retrieve new data from the trace buffer. If there is no new data, then
   * this method does not retrieve anything.
   * @param msgs a message queue containing old message data; when this method
   * completes, the message queue in this parameter will be populated with the
   * new messages from the trace
   * @return <code>true</code> if the trace update completed successfully;
   * <code>false</code> if the update should be retried
   */
  private boolean readTraceData(LinkedList<Message> msgs) {
    // Initialize
    int offset = 0;
    
    // Read bytes one message pair at a time, interpret as trace "Message"s and
    // add them to the message queue
    while (true) {
      String response;
      try {
        // Each read asks for one 9-byte message pair at a byte offset. An OK reply ends the read.
        response = gdbConn.sendCommand("qPart:trace:read::" +
            Util.intToHex(offset, 0) + "," + MESSAGE_PAIR_SIZE);
      } catch (ConnectionBusyException e) {
        // A busy connection returns false, so the update thread sleeps and calls again.
        return false;
      }

      if (response == null) {
        Logger.error("ERROR: No trace data available.");
        // Reported as complete, so the update goes ahead with whatever messages were already
        // queued.
        return true;
      }
      else if (response.equals("OK")) break;  // Stop reading data
      else {
        // Parse the packet differently depending on its length
        if (response.length() == MESSAGE_PAIR_SIZE * 2) {
          // Break the 9-byte response into two messages, swapping the byte
          // ordering of the data values
          long msg1 = Util.hexToLong(response.substring(0, MESSAGE_ONE_SIZE*2));
          // The 9 bytes pack two 36-bit messages, each a 32-bit data word plus a 4-bit type. The
          // first 5 bytes give message one: bytes 0-3 are its data and the low nibble of byte 4 is
          // its type.
          long data1 = Util.swapEndianess32((msg1 >> 8) & 0xFFFFFFFFL);
          byte type1 = (byte)msg1;
          type1 &= 0xF;

          // Message two shares byte 4. With byte 4 = 0x5A, type1 is 0xA and 0x5 becomes the low
          // nibble of data2. Bytes 5-8 are byte-swapped and shifted left 4 to form the rest of
          // data2, and their top nibble drops out of the 32-bit mask. The high nibble of byte 8 is
          // the type.
          long msg2 = Util.hexToLong(response.substring(4*2));
          long data2 = ((Util.swapEndianess32(msg2 & 0xFFFFFFFFL)) << 4) & 0xFFFFFFFFL;
          data2 |= (msg2 >> 36) & 0xF;
          byte type2 = (byte)((msg2 & 0xF0) >> 4);

          // Skip message types 0 and 11
          if (type1 != Message.TYPE_NOP && type1 != Message.TYPE_DEBUG)
              msgs.addFirst(new Message(data1, type1));
          
          // Types 0 and 11 are never queued. addFirst leaves the queue in reverse buffer order,
          // with the last message read at the head.
          if (type2 != Message.TYPE_NOP && type2 != Message.TYPE_DEBUG)
              msgs.addFirst(new Message(data2, type2));
        }
        else if (response.length() == MESSAGE_ONE_SIZE * 2){
          // A 10-character reply holds a single message, laid out like message one of a pair.
          long msg = Util.hexToLong(response);
          long data = Util.swapEndianess32((msg >> 8) & 0xFFFFFFFFL);
          byte type = (byte)msg;
          type &= 0xF;

          if (type != Message.TYPE_NOP && type != Message.TYPE_DEBUG)
              msgs.addFirst(new Message(data, type));
        }
      }
      
      // The offset advances a full pair even after a single-message reply. Replies of any other
      // length add nothing but still advance it.
      offset += MESSAGE_PAIR_SIZE;
    }
    return true;
  }
  
  
  /**
   * Extracts the system's exception address from the system PTF file.
   * @return the exception address, or -1 if there is an error
   */
  private long extractExceptionAddress() {
    // Locate the system PTF file
    Nios2 nios2 = ((Nios2)Globals.gArch);
    // The cast assumes the architecture is Nios2; any other architecture fails with
    // ClassCastException.
    PTFFile sysPTF = nios2.getSystemConfig().getSystemPTF();
    
    // PTF paths use backslash separators, and a segment may carry the node's name after a space,
    // as in the slave lookup below.
    List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = sysPTF.getNodeAt("SYSTEM\\MODULE");
    
    String excSlave = null;
    String excOffsetStr = null;
    
    // Locate the nios2 CPU and extract the "exc_slave" property
    Iterator<Tree.Node<PTFFile.NodeInfo>> moduleIter = moduleNodes.iterator();
    while (moduleIter.hasNext()) {
      PTFFile.NodeInfo moduleInfo = moduleIter.next().value;
      String classStr = moduleInfo.getPropertyValue("class");
      if (classStr != null) {
        // Only the first altera_nios2 module is used; the loop stops there.
        if (classStr.equals("altera_nios2")) {
          try {
            excSlave = moduleInfo.getPropertyAt(
                "WIZARD_SCRIPT_ARGUMENTS\\exc_slave");
            excOffsetStr = moduleInfo.getPropertyAt(
                "WIZARD_SCRIPT_ARGUMENTS\\exc_offset");
          } catch (IllegalArgumentException e) {
            Logger.error("TRACE ERROR: Could not extract exception information from system PTF.");
            return -1;
          }
          break;
        }
      }
    }
    
    // Still null when no module has class altera_nios2.
    if (excSlave == null) {
      Logger.error("TRACE ERROR: Could not extract exception information from system PTF.");
      return -1;
    }
    
    // Split slave string into its module name and slave name
    int slash = excSlave.indexOf('/');
    // exc_slave is expected as module/slave, and only the first slash splits it.
    if (slash == -1) {
      Logger.error("TRACE ERROR: Exception slave string is not in the expected format.");
      return -1;
    }
    String excSlaveModuleName = excSlave.substring(0, slash);
    String excSlaveSlaveName = excSlave.substring(slash+1);
    
    // Locate the exception slave and extract its base address property
    String baseAddressStr;
    try {
      baseAddressStr = sysPTF.getPropertyAt("SYSTEM\\MODULE "
          + excSlaveModuleName + "\\SLAVE " + excSlaveSlaveName +
          "\\SYSTEM_BUILDER_INFO\\Base_Address");
    } catch (IllegalArgumentException e) {
      Logger.error("TRACE ERROR: Could not extract base address of exception memory device.");
      return -1;
    }
    
    // Compute the exact address of the exception handler
    long baseAddress, offset;
    try {
      // substring(2) drops a two-character prefix, taken to be 0x. A null exc_offset string also
      // ends up in this catch.
      baseAddress = Util.hexToLong(baseAddressStr.substring(2));
      offset = Util.hexToLong(excOffsetStr.substring(2));
    } catch (Exception e) {
      Logger.error("TRACE ERROR: Could not parse base address and exception offset strings.");
      return -1;
    }
    
    // Example: base 0x1000 and offset 0x20 give 0x1020.
    return baseAddress + offset;
  }
  
  
  /**
   * Runs updates away from the caller's thread. Requests are not queued: one made before the
   * previous request is picked up replaces its blocks, so a single update covers both.
   */
  private class UpdateThread extends Thread {
    private final Object updateStartObj = new Object();
    private volatile boolean updateStart;
    private volatile Block updateBeginBlock;
    private volatile Block updateEndBlock;
    /** True from a request until its update has read the trace buffer and the PC. */
    private boolean reading;
    /**
     * Milliseconds to sleep between readTraceData retries while the connection is busy.
     */
    public static final long TIME_BETWEEN_QUERY_ATTEMPTS = 10;
    
    public UpdateThread() {
      super("Trace.UpdateThread");
    }
    
    public void run() {
      while (true) {
        
        // WAIT //
        
        Block l_beginBlock;
        Block l_endBlock;
        synchronized (updateStartObj) {
          // Wait for a update request
          while (updateStart == false) {
            // The loop guards against spurious wakeups. Interrupts are ignored and the wait
            // resumes.
            try {
              updateStartObj.wait();
            } catch (InterruptedException e) {
              // Do nothing
            }
          }
          
          // Copy member info into local space
          l_beginBlock = updateBeginBlock;
          // Copied under the lock so a startUpdate() during this update cannot change its blocks.
          // Clearing the flag here means such a request causes one more pass.
          l_endBlock = updateEndBlock;
          
          // Signal that the update request has been picked up
          updateStart = false;
        }
        
        // UPDATE //

        onTraceUpdateStart();
        
        // Retrieve trace data from trace memory
        LinkedList<Message> msgs = new LinkedList<Message>();
        // Retries with no limit until the read completes. Each try reads from offset 0 again, so
        // what a failed try queued is dropped.
        while (!readTraceData(msgs)) {
          msgs.clear();
          try {
            Thread.sleep(TIME_BETWEEN_QUERY_ATTEMPTS);
          } catch (InterruptedException e) { }
        }

        // Get the current PC (register 0)
        long curPC = gdb.getRegisterValue(Registers.PC);
        
        // The buffer and the PC are read; a new step or continue may reset the buffer now,
        // unless a later request is still to be read.
        synchronized (updateStartObj) {
          reading = updateStart;
          updateStartObj.notifyAll();
        }
        
        // Populate the debug sequence
        try {
          // Add begin block
          NodeLinkedList.Node<Block> beginBlockNode = null;
          // Both callers of update() pass a non-null begin block, so beginBlockNode is set before
          // getNext() below.
          if (l_beginBlock != null) {
            beginBlockNode = debugSeq.addBlock(l_beginBlock);
          }

          // Populate the debug sequence by processing trace data
          debugSeq.processTraceMessages(gdb, msgs, curPC);
          
          // Add end block
          if (l_endBlock != null) {
            debugSeq.addBlock(l_endBlock);
          }
          
          // Move the begin block to after the processed trace data in the case
          // where the trace starts back up with some instructions from the last
          // update
          NodeLinkedList.Node<Block> afterBeginBlockNode = beginBlockNode.getNext();
          if (afterBeginBlockNode != null) {
            // Only the node right after the begin block is checked. The begin block is moved
            // behind that node when it is a gap.
            if (afterBeginBlockNode.value.getType() == BlockType.GAP) {
              // Use methods from NodeLinkedList class to manipulate the debug
              // sequence list
              NodeLinkedList<Block> list = debugSeq.getList();
              list.unlink(beginBlockNode);
              list.addAfter(afterBeginBlockNode, l_beginBlock);
            }
          }
        } catch (Sequence.ProcessingException e) {
          Logger.error("TRACE ERROR: (" + e + ")");
        }
        
        // Populate the pure sequence
        try {
          // The pure sequence gets the same messages and PC but no marker blocks.
          pureSeq.processTraceMessages(gdb, msgs, curPC);
        } catch (Sequence.ProcessingException e) {
          Logger.error("TRACE ERROR: (" + e + ")");
        }
        
        // Listeners are called on this thread, not on the thread that requested the update.
        onTraceUpdateComplete();
      }
    }
    
    
    /**
     * Only records the request and wakes the thread, so GDB event callbacks return without waiting
     * for the update.
     */
    public void startUpdate(Block beginBlock, Block endBlock) {
      synchronized (updateStartObj) {
        updateBeginBlock = beginBlock;
        updateEndBlock = endBlock;
        updateStart = true;
        reading = true;
        updateStartObj.notifyAll();
      }
    }
    
    
    /**
     * Waits until the last requested update has read the trace buffer and the PC, so that the
     * buffer can be reset for the next run.
     */
    public void awaitRead() {
      synchronized (updateStartObj) {
        while (reading && isAlive()) {
          try {
            updateStartObj.wait();
          } catch (InterruptedException e) {
            // Do nothing
          }
        }
      }
    }
    
  }
  
}
