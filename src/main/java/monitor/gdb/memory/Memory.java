package monitor.gdb.memory;

import java.util.Iterator;
import java.util.Vector;

import monitor.Logger;
import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.GDBConnection;
import monitor.gdb.event.MemoryListener;

/**
 * Emulates a memory for the Java monitor.  Keeps track of which addresses are
 * mapped and will query the address on the remote target when an unmapped
 * address is accessed.  Supports reading and writing 32-bit, 16-bit, and 8-bit
 * values.  Provides iterators for forward iteration through a contiguous block
 * of memory.
 */
public class Memory {
    /**
     * Reads or writes multiple memory locations through an iterator.
     * Automatically increments the address each iteration.
     */
    public interface ContentIterator {
        /**
         * Repositions iterator to the initial address location.
         */
        public void reset();
        
        /**
         * Repositions iterator to the given address location.
         * @param iterationLimitAddress  the end address to iterate to,
         *                               exclusive
         */
        public void reset(long startAddress, long iterationLimitAddress);
        
        /**
         * Indicates whether iterator has completed.
         * @return true, if there are more values to read or write
         *         false, otherwise
         */
        public boolean hasNext();
        
        /**
         * Returns the value of next address.
         * @return value of next address
         */
        public long nextValue();
        
        /**
         * Advances size of address value to next address.
         * @param valueSize  size of value in bytes
         */
        public void advance(int valueSize);
    }
    
    /**
     * Determines if a difference occurs when comparing memory to the memory
     * values indicated by the ContentIterator object.
     */
    public interface DiffIterator {
        /**
         * Repositions iterator to the initial address location.
         */
        public void reset();
        
        /**
         * Repositions iterator to the given address location.
         * @param iterationLimitAddress  the end address to iterate to,
         *                               exclusive
         */
        public void reset(long startAddress, long iterationLimitAddress);
        
        /**
         * Indicates whether iterator has completed.
         * @return true, if there are more values to read or write
         *         false, otherwise
         */
        public boolean hasNext();
        
        /**
         * Returns the state of the Memory module for next address, whether the
         * data does not match the expected value.
         * @return true, the values are different
         *         false, the values are the same
         */
        public boolean nextDiff();
        
        /**
         * Advances size of address value to next address.
         * @param valueSize  size of value in bytes
         */
        public void advance(int valueSize);
    }
    
    /**
     * Permits or disables diff operations for the memory.
     */
    public enum DiffMode {
        /**
         * Behaves as normal, allowing operations
         * to use diff operations.
         */
        DO_DIFF,
        
        /**
         * Always returns that there is no difference between memory contents
         * when calling diff methods.
         */
        NO_DIFF,
        
        /**
         * Same as NO_DIFF but also informs that the diff settings should not
         * be updated.
         */
        FREEZE_DIFF
    }
    
    /**
     * Sets the operation mode of the Memory module method functions.
     * 
     * @param requeryExisting  indicates if the already queried memory locations
     *                         should be requeried when the operation mode is
     *                         switched back to normal mode
     * @param diffMode  indicates the diff mode when updating the contents.
     */
    public void setOperationMode(
            boolean requeryExisting,
            DiffMode diffMode
            )
    {
        memory.setOperationMode(requeryExisting, diffMode);
    }
    
    /**
     * Updates this Memory module with the contents of another Memory module.
     * 
     * @param m  Memory module to update our contents with
     */
    public void updateWith(Memory m) {
        memory.updateWith(m.memory);
    }
    
    /**
     * Constructs a Memory module instance with the specified gdbConn as its link
     * to the target.
     * 
     * @param gdbConn  the connection to the target
     */
    public Memory(GDBConnection gdbConn) {
        // Mapping tolerates a null or disconnected connection, but the write methods call
        // sendCommand on it directly.
        this.gdbConn = gdbConn;
        
        // Initialize memory collection.
        memory = new MemoryCollection(MemoryCollection.DEFAULT_MAX_BLOCKS);
        
        // Create a vector to store the memory listeners.
        memoryListeners = new Vector<MemoryListener>();
    }
    
    /**
     * Adds the specified memory listener to receive events from this module.
     * 
     * @param listener  the memory listener
     */
    public void addMemoryListener(MemoryListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        memoryListeners.add(listener);
    }
    
    /**
     * Removes the specified memory listener so that it no longer receives events
     * from this module.  This method performs no function, nor does it throw an
     * exception, if the listener specified by the argument was not previously
     * added to this module. It also throws no exception if the listener is null.
     * 
     * @param listener  the memory listener
     * @return true, if the specified listener was found
     *         false, if the specified listener was not found
     */
    public boolean removeMemoryListener(MemoryListener listener) {
        // Only the first matching occurrence is removed.
        return memoryListeners.remove(listener);
    }
    
    /**
     * Invalidates the entire contents of the memory cache, and will result in a
     * requery to the target when a memory value is retrieved.
     */
    public void clear() {
        memory.clear();
    }
    
    /**
     * Gets a 32-bit (full-word) value from a memory location.  Note that the
     * memory module keeps values in big-endian format, not little-endian.  For
     * this reason, swapping using Util.swapEndianess32 may be necessary when
     * accessing the mapped memory via ContentIterator objects.
     * 
     * @param address  memory location
     * @return the value at the specified memory location
     * @throws ConnectionBusyException
     * @throws IllegalArgumentException  the address is not aligned on a
     *     full-word boundary
     */
    public long getContent32(long address) throws ConnectionBusyException {
        checkAddress32(address);
        mapAddressRange(address, address + FULL_WORD_SIZE);
        return memory.getWord(address);
    }
    
    /**
     * Sets a 32-bit (full-word) value from a memory location.
     * 
     * @param address  memory location
     * @param value  the value to place at the specified memory location
     * @throws ConnectionBusyException
     * @throws IllegalArgumentException  the address is not aligned on a
     *     full-word boundary
     */
    public void setContent32(long address, long value)
        throws ConnectionBusyException
    {
        checkAddress32(address);
        // Addresses are sent as 8 hex digits.
        String addressStr = Util.longToHex(address, 8);
        String response = gdbConn.sendCommand(
                "M"+addressStr
                +","+Memory.FULL_WORD_SIZE
                +":"+Util.longToHex(Util.swapEndianess32(value), 8));
        // On a failed write, the method logs and returns without throwing. The cache is not
        // touched and no listener is notified.
        if (!"OK".equals(response)) {
            Logger.error("ERROR: Error writing to memory location @ "
                    + addressStr+".");
            return;
        }
        // The order is requery flags, then mapping, then listeners. Flagging first makes the
        // mapping read the written word back from the target, so listeners see the refreshed cache
        // and not the old value.
        memory.setRequeryFlags(address, address + FULL_WORD_SIZE, true);
        mapAddressRangeQuick(address, address + FULL_WORD_SIZE);
        memoryValueChanged(address, address + FULL_WORD_SIZE);
    }
    
    /**
     * Fills a region of memory with the specified value.  Note that if the range
     * exists outside the mapped address range, this will overwrite the first
     * part of those addresses.
     * 
     * @param startAddress  start address inclusive of the range
     * @param endAddress  end address exclusive of the range
     * @param value  value to fill with
     * @throws ConnectionBusyException
     * @throws IllegalArgumentException  the startAddress or endAddress is not
     *     aligned on a full-word boundary, or endAddress is less than
     *     startAddress
     */
    public void fillContents32(long startAddress, long endAddress, long value)
        throws ConnectionBusyException
    {
        checkAddress32(startAddress, endAddress);
        // The number of full words to write. For example, 0x1000..0x1010 gives 4.
        int numLeft = (int)((endAddress - startAddress) / FULL_WORD_SIZE);
        String valueStr = Util.longToHex(Util.swapEndianess32(value), 8);
        String fillData = null;
        int curFillDataLen = 0;
        long curAddress = startAddress;
        while (numLeft > 0) {
            // Send at most 512 bytes per write command. For example, 300 words go out as chunks of
            // 128, 128 and 44.
            int fillDataLen = Math.min(MAX_FULL_WORDS_PER_FILL, numLeft);
            if (fillDataLen != curFillDataLen) {
                StringBuilder fillDataBuild =
                    new StringBuilder(fillDataLen * valueStr.length());
                for (int i = 0; i < fillDataLen; i++) {
                    fillDataBuild.append(valueStr);
                }
                fillData = fillDataBuild.toString();
            }
            String addressStr = Util.longToHex(curAddress, 8);
            // GDB remote "M" packet: the address, the length in bytes as hex, then the data as hex
            // in address order.
            String response = gdbConn.sendCommand("M"+addressStr
                    +","+Util.intToHex(fillDataLen * FULL_WORD_SIZE, 0)
                    +":"+fillData);
            if (!"OK".equals(response)) {
                Logger.error(
                        "ERROR: Could not fill memory region starting @ "
                        + addressStr + ".");
                // If a later chunk fails, earlier chunks are already written on the target. They
                // are neither requeried nor reported to listeners.
                return;
            }
            numLeft -= fillDataLen;
            // Advance by the bytes just written. For example, 128 words move the address forward
            // by 0x200.
            curAddress += fillDataLen * FULL_WORD_SIZE;
        }
        memory.setRequeryFlags(startAddress, endAddress, true);
        mapAddressRangeQuick(startAddress, endAddress);
        memoryValueChanged(startAddress, endAddress);
    }
    
    /**
     * Fills a region of memory with the specified value.  Note that if the range
     * exists outside the mapped address range, this will overwrite the first
     * part of those addresses.
     * 
     * @param startAddress  start address inclusive of the range
     * @param endAddress  end address exclusive of the range
     * @param value  value to fill with
     * @throws ConnectionBusyException
     * @throws IllegalArgumentException  the startAddress or endAddress is not
     *     aligned on a half-word boundary, or endAddress is less than
     *     startAddress
     */
    public void fillContents16(long startAddress, long endAddress, int value)
        throws ConnectionBusyException
    {
        checkAddress16(startAddress, endAddress);
        // The number of half-words to write. For example, 0x1000..0x1006 gives 3.
        int numLeft = (int)((endAddress - startAddress) / HALF_WORD_SIZE);
        // Built from a 4-digit hex value, so each half-word takes 4 characters in the packet.
        String valueStr = Util.intToHex(Util.swapEndianess16(value), 4);
        String fillData = null;
        int curFillDataLen = 0;
        long curAddress = startAddress;
        while (numLeft > 0) {
            int fillDataLen = Math.min(MAX_HALF_WORDS_PER_FILL, numLeft);
            if (fillDataLen != curFillDataLen) {
                StringBuilder fillDataBuild =
                    new StringBuilder(fillDataLen * valueStr.length());
                for (int i = 0; i < fillDataLen; i++) {
                    fillDataBuild.append(valueStr);
                }
                fillData = fillDataBuild.toString();
            }
            String addressStr = Util.longToHex(curAddress, 8);
            String response = gdbConn.sendCommand("M"+addressStr
                    +","+Util.intToHex(fillDataLen * HALF_WORD_SIZE, 0)
                    +":"+fillData);
            if (!"OK".equals(response)) {
                Logger.error(
                        "ERROR: Could not fill memory region starting @ "
                        + addressStr + ".");
                return;
            }
            numLeft -= fillDataLen;
            curAddress += fillDataLen * HALF_WORD_SIZE;
        }
        
        // Set requery anywhere a half-word is changed.  Also map the entire
        // address range.
        long aStartAddress = startAddress & ~3L;
        // Round the end up to a word boundary so that every word touched by a half-word write is
        // requeried. For example, 0x1002..0x1006 becomes 0x1000..0x1008.
        long aEndAddress = (endAddress + FULL_WORD_SIZE - 1L) & ~3L;
        memory.setRequeryFlags(aStartAddress, aEndAddress, true);
        mapAddressRangeQuick(aStartAddress, aEndAddress);
        // Listeners get the exact range written, while requery and mapping above use the
        // word-aligned range.
        memoryValueChanged(startAddress, endAddress);
    }
    
    /**
     * Fills a region of memory with the specified value.  Note that if the range
     * exists outside the mapped address range, this will overwrite the first
     * part of those addresses.
     * 
     * @param startAddress  start address inclusive of the range
     * @param endAddress  end address exclusive of the range
     * @param value  value to fill with
     * @throws ConnectionBusyException
     */
    public void fillContents8(long startAddress, long endAddress, short value)
        throws ConnectionBusyException
    {
        // This method checks neither alignment nor order. When endAddress is not greater than
        // startAddress, the loop sends no write command.
        int numLeft = (int)(endAddress - startAddress);
        // Only the low 8 bits are expected, formatted as 2 hex digits per byte.
        String valueStr = Util.intToHex(value, 2);
        String fillData = null;
        int curFillDataLen = 0;
        long curAddress = startAddress;
        while (numLeft > 0) {
            int fillDataLen = Math.min(MAX_BYTES_PER_FILL, numLeft);
            if (fillDataLen != curFillDataLen) {
                StringBuilder fillDataBuild =
                    new StringBuilder(fillDataLen * valueStr.length());
                for (int i = 0; i < fillDataLen; i++) {
                    fillDataBuild.append(valueStr);
                }
                fillData = fillDataBuild.toString();
            }
            String addressStr = Util.longToHex(curAddress, 8);
            String response = gdbConn.sendCommand("M"+addressStr
                    +","+Util.intToHex(fillDataLen * 1, 0)
                    +":"+fillData);
            if (!"OK".equals(response)) {
                Logger.error(
                        "ERROR: Could not fill memory region starting @ "
                        + addressStr + ".");
                return;
            }
            numLeft -= fillDataLen;
            // Advance by the number of bytes just written.
            curAddress += fillDataLen * 1;
        }
        
        // Set requery anywhere a byte is changed.  Also map the entire address
        // range.
        long aStartAddress = startAddress & ~3L;
        // Same rounding as for half-words. For example, bytes 0x1001..0x1003 requery the word
        // range 0x1000..0x1004.
        long aEndAddress = (endAddress + FULL_WORD_SIZE - 1L) & ~3L;
        memory.setRequeryFlags(aStartAddress, aEndAddress, true);
        mapAddressRangeQuick(aStartAddress, aEndAddress);
        memoryValueChanged(startAddress, endAddress);
    }
    
    /**
     * Gets a 16-bit (half-word) value from a memory location.  Note that the
     * memory module keeps values in big-endian format, not little-endian.  For
     * this reason, swapping using Util.swapEndianess16 is necessary when
     * accessing the mapped memory via ContentIterator objects.
     * 
     * @param address  memory location
     * @return the value at the specified memory location
     * @throws ConnectionBusyException
     * @throws IllegalArgumentException  the address is not aligned on a
     *     half-word boundary
     */
    public int getContent16(long address) throws ConnectionBusyException {
        checkAddress16(address);
        mapAddressRange(address, address + HALF_WORD_SIZE);
        // Half-words are read out of the containing cached word.
        long wordAddress = address & ~3L;
        long wordValue = memory.getWord(wordAddress);
        // For example, address 0x1006 gives wordAddress 0x1004, index 1 and shift 16.
        int indexInWord = (int) (address - wordAddress) / HALF_WORD_SIZE;
        // The mask drops the upper half-word, which would otherwise remain when the shift is 0.
        return ((int)(wordValue >> HALF_WORD_SHIFTS[indexInWord])) & 0xFFFF;
    }
    
    /**
     * Sets a 16-bit (half-word) value from a memory location.
     * 
     * @param address  memory location
     * @param value  the value to place at the specified memory location
     * @throws ConnectionBusyException
     * @throws IllegalArgumentException  the address is not aligned on a
     *     half-word boundary
     */
    public void setContent16(long address, int value)
        throws ConnectionBusyException
    {
        checkAddress16(address);
        String addressStr = Util.longToHex(address, 8);
        String response = gdbConn.sendCommand(
                "M"+addressStr
                +","+Memory.HALF_WORD_SIZE
                +":"+Util.intToHex(Util.swapEndianess16(value), 4));
        if (!"OK".equals(response)) {
            Logger.error("ERROR: Error writing to memory location @ "
                    + addressStr+".");
            return;
        }
        
        // Set requery anywhere a half-word is changed.  Also map the entire
        // address range.
        long wordAddress = address & ~3L;
        // The cache stores whole words, so a half-word write requeries its entire containing word.
        memory.setRequeryFlags(wordAddress, wordAddress + FULL_WORD_SIZE, true);
        mapAddressRangeQuick(wordAddress, wordAddress + FULL_WORD_SIZE);
        memoryValueChanged(address, address + HALF_WORD_SIZE);
    }
    
    /**
     * Gets a 8-bit (byte) value from a memory location.
     * 
     * @param address  memory location
     * @return the value at the specified memory location
     * @throws ConnectionBusyException
     */
    public short getContent8(long address) throws ConnectionBusyException {
        // Bytes need no alignment check. Mapping still pulls in the whole 512-byte block.
        mapAddressRange(address, address + 1);
        long wordAddress = address & ~3L;
        long wordValue = memory.getWord(wordAddress);
        // For example, address 0x1007 gives index 3 and shift 24.
        int indexInWord = (int) (address - wordAddress);
        // The mask keeps only the selected byte. The result is always 0..255.
        return (short)((((int)(wordValue >> BYTE_SHIFTS[indexInWord]))) & 0xFF);
    }
    
    /**
     * Sets a 8-bit (byte) value from a memory location.  Note this will requery
     * the whole containing word.
     * 
     * @param address  memory location
     * @param value  the value to place at the specified memory location
     * @throws ConnectionBusyException
     */
    public void setContent8(long address, short value)
        throws ConnectionBusyException
    {
        String addressStr = Util.longToHex(address, 8);
        String response = gdbConn.sendCommand(
                "M"+addressStr
                +",1"
                +":"+Util.intToHex(value, 2));
        if (!"OK".equals(response)) {
            Logger.error("ERROR: Error writing to memory location @ "
                    + addressStr+".");
            return;
        }
        
        // Set requery anywhere a byte is changed.  Also map the entire
        // address range.
        long wordAddress = address & ~3L;
        // The cache stores whole words, so a single-byte write requeries its entire containing
        // word.
        memory.setRequeryFlags(wordAddress, wordAddress + FULL_WORD_SIZE, true);
        mapAddressRangeQuick(wordAddress, wordAddress + FULL_WORD_SIZE);
        memoryValueChanged(address, address + 1);
    }
    
    /**
     * Gets a 32-bit (full-word) value from a memory location, querying only
     * the word itself instead of the whole 512-byte block when it is not yet
     * mapped.
     * 
     * @param address  memory location
     * @return the value at the specified memory location
     * @throws ConnectionBusyException
     */
    public long getContent32Quick(long address) throws ConnectionBusyException {
        checkAddress32(address);
        // Only the containing word is fetched when unmapped, not its whole 512-byte block.
        mapAddressRangeQuick(address, address + FULL_WORD_SIZE);
        return memory.getWord(address);
    }
    
    /**
     * Gets a 16-bit (half-word) value from a memory location, querying only
     * the containing word instead of the whole 512-byte block when it is not
     * yet mapped.
     * 
     * @param address  memory location
     * @return the value at the specified memory location
     * @throws ConnectionBusyException
     */
    public int getContent16Quick(long address) throws ConnectionBusyException {
        checkAddress16(address);
        mapAddressRangeQuick(address, address + HALF_WORD_SIZE);
        long wordAddress = address & ~3L;
        long wordValue = memory.getWord(wordAddress);
        int indexInWord = (int) (address - wordAddress) / HALF_WORD_SIZE;
        return ((int)(wordValue >> HALF_WORD_SHIFTS[indexInWord])) & 0xFFFF;
    }
    
    /**
     * Gets a 8-bit (byte) value from a memory location, querying only the
     * containing word instead of the whole 512-byte block when it is not yet
     * mapped.
     * 
     * @param address  memory location
     * @return the value at the specified memory location
     * @throws ConnectionBusyException
     */
    public short getContent8Quick(long address) throws ConnectionBusyException
    {
        // Only the containing word is fetched, so a cold single-byte read costs one small query.
        mapAddressRangeQuick(address, address + 1);
        long wordAddress = address & ~3L;
        long wordValue = memory.getWord(wordAddress);
        int indexInWord = (int) (address - wordAddress);
        return (short)((((int)(wordValue >> BYTE_SHIFTS[indexInWord]))) & 0xFF);
    }
    
    /**
     * Gets a sequence of 32-bit (full-word) values from the memory between
     * startAddress and endAddress.  Returns an array that is
     * (endAddress-startAddress)/4 elements long.  Neither the start address
     * nor the end address need to be on multiple of memory blocks (512 bytes).
     * 
     * @param startAddress  start address inclusive of the range
     * @param endAddress  end address exclusive of the range
     * @return the set of 32-bit values from the specified memory location
     * @throws ConnectionBusyException
     * @throws IllegalArgumentException  the startAddress or endAddress is not
     *     aligned on a full-word boundary, or endAddress is less than
     *     startAddress
     */
    public long[] getContents32(long startAddress, long endAddress)
        throws ConnectionBusyException
    {
        checkAddress32(startAddress, endAddress);
        // Mapping pulls in whole 512-byte blocks, which may be more than the words requested.
        mapAddressRange(startAddress, endAddress);
        return memory.getWords(startAddress, endAddress);
    }
    
    /**
     * Gets a sequence of 16-bit (half-word) values from the memory between
     * startAddress and endAddress.  Returns an array that is
     * (endAddress-startAddress)/2 elements long.
     * 
     * @param startAddress  start address inclusive of the range, must be on
     *     a half-word boundary
     * @param endAddress  end address exclusive of the range, must be on a
     *     half-word boundary
     * @return the set of 16-bit values from the specified memory range
     * @throws ConnectionBusyException
     * @throws IllegalArgumentException  the startAddress or endAddress is not
     *     aligned on a half-word boundary, or endAddress is less than
     *     startAddress
     */
    public int[] getContents16(long startAddress, long endAddress)
        throws ConnectionBusyException
    {
        checkAddress16(startAddress, endAddress);
        mapAddressRange(startAddress, endAddress);
        long rStartAddress = startAddress & ~3L;
        // Round the end up so that the last partial word is fetched. For example, end 0x1006
        // becomes 0x1008.
        long rEndAddress = (endAddress + FULL_WORD_SIZE - 1L) & ~3L;
        long[] wordValues = memory.getWords(rStartAddress, rEndAddress);
        // One entry per half-word. For example, 0x1000..0x1006 gives 3 entries.
        int[] values = new int[(int)(endAddress - startAddress) / HALF_WORD_SIZE];
        // Start inside the first word. For example, startAddress 0x1002 with rStartAddress 0x1000
        // gives index 1, the upper half-word.
        int indexInWord = (int)(startAddress - rStartAddress) / HALF_WORD_SIZE;
        int wordIndex = 0;
        for (int halfWordIndex = 0; halfWordIndex < values.length;
                halfWordIndex++)
        {
            values[halfWordIndex] =
                (((int)(wordValues[wordIndex] >> HALF_WORD_SHIFTS[indexInWord]))
                    & 0xFFFF);
            indexInWord++;
            // After two half-words, move on to the next cached word.
            if (indexInWord == HALF_WORD_SHIFTS.length) {
                indexInWord = 0;
                wordIndex++;
            }
        }
        return values;
    }
    
    /**
     * Gets a sequence of 8-bit (byte) values from the memory between
     * startAddress and endAddress.  Returns an array that is
     * (endAddress-startAddress) elements long.
     * 
     * @param startAddress  start address inclusive of the range
     * @param endAddress  end address exclusive of the range
     * @return the set of 8-bit values from the specified memory range
     * @throws ConnectionBusyException
     */
    public short[] getContents8(long startAddress, long endAddress)
        throws ConnectionBusyException
    {
        mapAddressRange(startAddress, endAddress);
        long rStartAddress = startAddress & ~3L;
        long rEndAddress = (endAddress + FULL_WORD_SIZE - 1L) & ~3L;
        long[] wordValues = memory.getWords(rStartAddress, rEndAddress);
        // One entry per byte, so the array length equals endAddress - startAddress.
        short[] values = new short[(int)(endAddress - startAddress)];
        // Offset of the first byte inside its word. For example, start 0x1003 gives 3, so only one
        // byte is taken from the first word.
        int indexInWord = (int)(startAddress - rStartAddress);
        int wordIndex = 0;
        for (int byteIndex = 0; byteIndex < values.length; byteIndex++) {
            values[byteIndex] =
                (short)((((int)(wordValues[wordIndex] >> BYTE_SHIFTS[indexInWord]))) & 0xFF);
            indexInWord = indexInWord + 1;
            // After four bytes, move on to the next cached word.
            if (indexInWord == BYTE_SHIFTS.length) {
                indexInWord = 0;
                wordIndex++;
            }
        }
        return values;
    }
    
    /**
     * Gets a content iterator with a start address and capable of iterating
     * 32-bit (full-word) values from the memory between startAddress and
     * endAddress.
     * 
     * @param startAddress  start address inclusive of the range, must be on
     *     a full-word boundary
     * @param endAddress  end address exclusive of the range, must be on a
     *     full-word boundary
     * @return the 32-bit value iterator
     */
    public ContentIterator getContentIterator32(long startAddress,
            long endAddress)
    {
        // This does not map anything. Call mapAddressRange first if the range may not be cached
        // yet.
        return memory.getContentIterator32(startAddress, endAddress);
    }
    
    /**
     * Gets a content iterator with a start address and capable of iterating
     * 16-bit (half-word) values from the memory between startAddress and
     * endAddress.
     * 
     * @param startAddress  start address inclusive of the range, must be on
     *     a half-word boundary
     * @param endAddress  end address exclusive of the range, must be on a
     *     half-word boundary
     * @return the 16-bit value iterator
     */
    public ContentIterator getContentIterator16(long startAddress,
            long endAddress)
    {
        return memory.getContentIterator16(startAddress, endAddress);
    }
    
    /**
     * Gets a content iterator with a start address and capable of iterating
     * byte values from the memory between startAddress and endAddress.
     * 
     * @param startAddress  start address inclusive of the range
     * @param endAddress  end address exclusive of the range
     * @return the byte value iterator
     */
    public ContentIterator getContentIterator8(long startAddress,
            long endAddress)
    {
        return memory.getContentIterator8(startAddress, endAddress);
    }
    
    /**
     * Gets a difference iterator with a start address and capable of iterating
     * access status for 32-bit (full-word) values from the memory between
     * startAddress and endAddress.
     * 
     * @param startAddress  start address inclusive of the range, must be on
     *     a full-word boundary
     * @param endAddress  end address exclusive of the range, must be on a
     *     full-word boundary
     * @return the 32-bit value iterator
     */
    public DiffIterator getDiffIterator32(long startAddress, long endAddress) {
        // This does not map anything either. The iterator works on whatever the cache holds.
        return memory.getDiffIterator32(startAddress, endAddress);
    }
    
    /**
     * Gets a difference iterator with a start address and capable of iterating
     * access status for 16-bit (half-word) values from the memory between
     * startAddress and endAddress.
     * 
     * @param startAddress  start address inclusive of the range, must be on
     *     a half-word boundary
     * @param endAddress  end address exclusive of the range, must be on a
     *     half-word boundary
     * @return the 16-bit value iterator
     */
    public DiffIterator getDiffIterator16(long startAddress, long endAddress) {
        return memory.getDiffIterator16(startAddress, endAddress);
    }
    
    /**
     * Gets a difference iterator with a start address and capable of iterating
     * access status for byte values from the memory between startAddress and
     * endAddress.
     * 
     * @param startAddress  start address inclusive of the range
     * @param endAddress  end address exclusive of the range
     * @return the byte value iterator
     */
    public DiffIterator getDiffIterator8(long startAddress, long endAddress) {
        return memory.getDiffIterator8(startAddress, endAddress);
    }
    
    /**
     * Queries the target if necessary for memory values and initializes the
     * specified memory range.  If the address range is already queried and
     * stored locally, then the target will not be asked again for the data.
     * 
     * Note this method automatically aligns the start address and end address
     * to 512-byte block boundaries. 
     * 
     * @param startAddress  the start address block of the range to initialize
     * @param endAddress  the end address block of the range to initialize
     * @throws ConnectionBusyException
     */
    public void mapAddressRange(long startAddress, long endAddress)
        throws ConnectionBusyException
    {
        // Align the start down to a 512-byte block. For example, 0x1234 becomes 0x1200.
        startAddress &= ~0x1FFL;
        // Align the end up to a 512-byte block. For example, 0x1235 becomes 0x1400, while 0x1400
        // stays 0x1400.
        endAddress = (endAddress + MemoryCollection.BYTES_PER_BLOCK - 1L)
            & ~0x1FFL;
        // After block alignment, the quick path fetches only the blocks that are not yet mapped.
        mapAddressRangeQuick(startAddress, endAddress);
    }
    
    /**
     * Queries the target if necessary for memory values and initializes the
     * specified memory range.  If the address range is already queried and
     * stored locally, then the target will not be asked again for the data.
     * 
     * @param startAddress  the start address block of the range to initialize
     * @param endAddress  the end address block of the range to initialize
     * @throws ConnectionBusyException
     */
    private void mapAddressRangeQuick(long startAddress, long endAddress)
        throws ConnectionBusyException
    {
        // Round outward to whole words, because the cache holds only full words. For example,
        // 0x1003..0x1005 becomes 0x1000..0x1008.
        startAddress &= ~(FULL_WORD_SIZE - 1);
        endAddress = (endAddress + FULL_WORD_SIZE - 1)
            & ~(FULL_WORD_SIZE - 1);
        long[] unmappedBlocks = memory.findBlocksWithUnmappedAddresses(
                startAddress, endAddress);
        // A null result means every word in the range is already mapped, and nothing is sent to
        // the target.
        if (unmappedBlocks == null) return;
        for (int block = 0; block < unmappedBlocks.length; block++) {
            String response = "";
            // Clamp the query to both the requested range and the 512-byte block that holds
            // unmapped words. For example, a request for 0x1010..0x1020 in block 0x1000 reads only
            // 0x1010..0x1020.
            long blockStart = Math.max(startAddress, unmappedBlocks[block]);
            long blockEnd = Math.min(endAddress,
                    unmappedBlocks[block] + MemoryCollection.BYTES_PER_BLOCK);
            // With no connection, the reply stays empty. Every word in the block is then stored as
            // INVALID_VALUE and counts as mapped, so later reads do not ask the target again.
            if (gdbConn != null && gdbConn.isConnected()) {
                response = gdbConn.sendCommand("m"
                        +Util.longToHex(blockStart, 8)
                        +","+Util.intToHex(
                                (int)(blockEnd - blockStart), 0));
                if (response == null
                    || GDB.GDB_ERROR_PATTERN.matcher(response).matches()) {
                    Logger.error(
                            "ERROR: Could not read memory block starting @ "
                            + Util.longToHex(blockStart, 8) + ".");
                    // An error reply is treated like an empty one, so the whole block is cached as
                    // INVALID_VALUE rather than left unmapped.
                    response = "";
                }
            }
            // The range is a multiple of 4 after the rounding above, so this division leaves no
            // remainder.
            long[] values = new long[(int)(blockEnd - blockStart)
                / FULL_WORD_SIZE];
            for (int index = 0; index < values.length; index++) {
                // Each word needs 8 hex characters in the reply. A short reply leaves the
                // remaining words as INVALID_VALUE. For example, a 12-character reply for a 4-word
                // block parses only the first word, since 12 - 8 = 4 is less than 8.
                if (response.length() - index * (2 * FULL_WORD_SIZE)
                        >= 2 * FULL_WORD_SIZE)
                {
                    values[index] = Util.hexToLong(response.substring(
                            index * (2 * FULL_WORD_SIZE),
                            (index + 1) * (2 * FULL_WORD_SIZE)));
                    
                    // Memory is stored in big-endian format.
                    values[index] = Util.swapEndianess32(values[index]);
                } else {
                    // Words missing from the reply are marked INVALID_VALUE, which is distinct
                    // from UNMAPPED_VALUE.
                    values[index] = INVALID_VALUE;
                }
            }
            
            // Words are stored even when invalid, so they count as mapped from here on.
            memory.addWords(blockStart, blockEnd, values);
        }
    }
    
    private void memoryValueChanged(long startAddress, long endAddress) {
        // Listeners are called on the caller's thread. Adding or removing a listener from inside a
        // callback makes the Vector iterator throw ConcurrentModificationException.
        Iterator<MemoryListener> iter = memoryListeners.iterator();
        while (iter.hasNext()) {
            iter.next().onMemoryValueChanged(startAddress, endAddress);
        }
    }
    
    /**
     * Checks if the 32-bit address is aligned on a full-word boundary.
     * 
     * @param address  the given address
     * @throws IllegalArgumentException  the address is not aligned on a
     *     full-word boundary
     */
    public static void checkAddress32(long address) {
        // Full-word alignment means the low two address bits are zero.
        if ((address & (FULL_WORD_SIZE - 1)) != 0) {
            String msg = "Address value '" + Util.longToHex(address, 8)
                + "' is not aligned on full-word boundary.";
            Logger.error("ERROR: "+msg);
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Checks if the 16-bit address is aligned on a half-word boundary.
     * 
     * @param address  the given address
     * @throws IllegalArgumentException  the address is not aligned on a
     *     half-word boundary
     */
    public static void checkAddress16(long address) {
        // Half-word alignment means the lowest address bit is zero.
        if ((address & (HALF_WORD_SIZE - 1)) != 0) {
            String msg = "Address value '" + Util.longToHex(address, 8)
                + "' is not aligned on half-word boundary.";
            Logger.error("ERROR: "+msg);
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Checks if the 32-bit start address and end address are aligned on
     * full-word boundaries.
     * 
     * @param startAddress  the given starting address
     * @param endAddress  the given ending address
     * @throws IllegalArgumentException  the startAddress or endAddress is not
     *     aligned on a full-word boundary, or endAddress is less than
     *     startAddress
     */
    public static void checkAddress32(long startAddress, long endAddress) {
        Memory.checkAddress32(startAddress);
        Memory.checkAddress32(endAddress);
        // An equal start and end is accepted and describes an empty range.
        if (endAddress < startAddress) {
            String msg = "End address '" + Util.longToHex(endAddress, 8)
                + "' is before the start address '"
                + Util.longToHex(startAddress, 8) + "'.";
            Logger.error("ERROR: "+msg);
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Checks if the 16-bit start address and end address are aligned on
     * half-word boundaries.
     * 
     * @param startAddress  the given starting address
     * @param endAddress  the given ending address
     * @throws IllegalArgumentException  the startAddress or endAddress is not
     *     aligned on a half-word boundary, or endAddress is less than
     *     startAddress
     */
    public static void checkAddress16(long startAddress, long endAddress) {
        Memory.checkAddress16(startAddress);
        Memory.checkAddress16(endAddress);
        if (endAddress < startAddress) {
            String msg = "End address '" + Util.longToHex(endAddress, 8)
                + "' is before the start address '"
                + Util.longToHex(startAddress, 8) + "'.";
            Logger.error("ERROR: "+msg);
            throw new IllegalArgumentException(msg);
        }
    }
    
    /** Size of a full word in 8-bit increments. */
    public static final int FULL_WORD_SIZE = 4;
    
    /** Size of a half word in 8-bit increments. */
    public static final int HALF_WORD_SIZE = 2;
    
    /**
     * Bit shift of each half-word inside a stored word, indexed by its offset divided by 2.
     */
    private static final int[] HALF_WORD_SHIFTS = {0, 16};
    
    /**
     * Bit shift of each byte inside a stored word, indexed by its offset from the word address.
     */
    private static final int[] BYTE_SHIFTS = {0, 8, 16, 24};
    
    /**
     * Chunk limit for fill writes. Every fill command carries at most 512 bytes of data.
     */
    private static final int MAX_BYTES_PER_FILL = 512;
    /**
     * 512 bytes is 256 half-words per fill command.
     */
    private static final int MAX_HALF_WORDS_PER_FILL = MAX_BYTES_PER_FILL / HALF_WORD_SIZE;
    /**
     * 512 bytes is 128 full words per fill command.
     */
    private static final int MAX_FULL_WORDS_PER_FILL = MAX_BYTES_PER_FILL / FULL_WORD_SIZE;
    
    /** Representing a 32-bit unmapped address value. */
    public static final long UNMAPPED_VALUE = -1L;
    
    /** The value of an invalid read/invalid address. */
    public static final long INVALID_VALUE = -2L;
    
    /** The GDB connection. */
    private GDBConnection gdbConn;
    
    /** A list of the memory listeners. */
    private Vector<MemoryListener> memoryListeners;
    
    /** List of all stored memory addresses. */
    private MemoryCollection memory;
}
