package monitor.gdb.memory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/*
 * Class to encapsulate the internal representation of a memory map as a lookup collection,
 * together with all required utilities and iterators.
 */
public class MemoryCollection {
  
  // -----------------------------------------------------------------------------------------------
  // Instance variables.
  // -----------------------------------------------------------------------------------------------
  
  private HashMap<Long, MemoryBlock> memBlockMap;
  /**
   * Holds exactly the keys of memBlockMap, least recently touched first. Trimming evicts from its
   * head.
   */
  private LinkedList<Long> memBlockQueue;
  private int maxBlocks;
  private Memory.DiffMode diffMode;
  
  // -----------------------------------------------------------------------------------------------
  // Constants.
  // -----------------------------------------------------------------------------------------------
  
  public static final int BYTES_PER_BLOCK = 512;
  /**
   * 65536 blocks of 512 bytes cover 32 MiB of address space.
   */
  public static final int DEFAULT_MAX_BLOCKS = 65536;
  
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================
  // MEMORY COLLECTION INTERFACE
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================

  public MemoryCollection(int maxBlocks) {
    memBlockMap = new HashMap<Long, MemoryBlock>();
    memBlockQueue = new LinkedList<Long>();
    // Must be at least 1, or trimming fails on an empty queue.
    this.maxBlocks = maxBlocks;
    // New collections start without diff tracking.
    this.diffMode = Memory.DiffMode.NO_DIFF;
  }
  
  // -----------------------------------------------------------------------------------------------
  // clear - Removes everything out of the memory collection.
  // -----------------------------------------------------------------------------------------------

  public void clear() {
    memBlockMap.clear();
    memBlockQueue.clear();
  }
  
  // -----------------------------------------------------------------------------------------------
  // addWord - Adds a single word corresponding to the given address to the map, handling diff mode
  // -----------------------------------------------------------------------------------------------

  public void addWord(long address, long value) {
    
    Memory.checkAddress32(address);
    
    // Masking works only because BYTES_PER_BLOCK is a power of two. For example, address 0x1234
    // gives base 0x1200 and word offset 0x34 / 4 = 13.
    long baseAddress = address & ~(BYTES_PER_BLOCK - 1);
    int offset = (int) ((address - baseAddress) / Memory.FULL_WORD_SIZE);
    // The block is created and moved to the queue tail even when value is negative and nothing is
    // stored.
    MemoryBlock memBlock = getMemoryBlockFromBaseAddress(baseAddress);
    // A negative value (-1 is the unknown marker) never overwrites a stored word and leaves its
    // requery bit as it was.
    if (value >= 0) {
      // A change is recorded only in DO_DIFF mode and only against a previously known word. A
      // first value for an unknown word is not a diff.
      if (diffMode == Memory.DiffMode.DO_DIFF && memBlock.values[offset] != value &&
          memBlock.values[offset] != Memory.UNMAPPED_VALUE) {
        doDiff(memBlock, offset, memBlock.values[offset], value);
      }
      memBlock.values[offset] = value;
      // A freshly stored value no longer needs requery.
      memBlock.clearRequery(offset);
    }
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // addWords - Adds a list of words to the map, starting at the given first word and ending right
  // before the given end word (consistent with memory region definition.)  Doing the wordwise loop
  // within here minimizes the number of hash lookups necessary to update the map.  This method also
  // handles diff mode appropriately.
  // -----------------------------------------------------------------------------------------------
  
  public void addWords(long startAddress, long endAddress, long[] words) {
    
    Memory.checkAddress32(startAddress, endAddress);
    
    // One word per 4 bytes. For example, 0x1000 to 0x1010 needs exactly 4 words.
    if (words.length != (int) ((endAddress - startAddress) / Memory.FULL_WORD_SIZE)) {
      throw new IllegalArgumentException("Number of memory words " + 
          "provided does not match memory region size.");          
    }
    
    long curAddress = startAddress;
    // -1 never equals a masked base address, because its low 9 bits are set. So the first word
    // always fetches a block.
    long curBaseAddress = -1;
    MemoryBlock curMemBlock = null;
    
    for (int wordIndex = 0; wordIndex < words.length; wordIndex++) {
      
      long baseAddress = curAddress & ~(BYTES_PER_BLOCK - 1);
      if (baseAddress != curBaseAddress) {
        curBaseAddress = baseAddress;
        curMemBlock = getMemoryBlockFromBaseAddress(curBaseAddress);
      }
      if (words[wordIndex] >= 0) {
        int offset = (int) ((curAddress - curBaseAddress) / Memory.FULL_WORD_SIZE);
        if (diffMode == Memory.DiffMode.DO_DIFF &&
            curMemBlock.values[offset] != words[wordIndex] &&
            curMemBlock.values[offset] != Memory.UNMAPPED_VALUE) {
          doDiff(curMemBlock, offset, curMemBlock.values[offset], words[wordIndex]);
        }
        curMemBlock.values[offset] = words[wordIndex];
        curMemBlock.clearRequery(offset);
      }
      curAddress += Memory.FULL_WORD_SIZE;
      
    }
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // getWord - Returns a single word from the map corresponding to the given address.  If the
  // corresponding memory block does not exist, the result will be -1 (invalid.)
  // -----------------------------------------------------------------------------------------------
  
  public long getWord(long address) {
    
    Memory.checkAddress32(address);

    long baseAddress = address & ~(BYTES_PER_BLOCK - 1);
    // Plain lookup: a read does not create a block or touch the eviction queue.
    MemoryBlock memBlock = memBlockMap.get(baseAddress);
    if (memBlock == null) {
      return Memory.UNMAPPED_VALUE;
    }
    int offset = (int) ((address - baseAddress) / Memory.FULL_WORD_SIZE);
    return memBlock.values[offset];
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // getWords - retrieves a list of words from the map, starting at the given first word and ending
  // right before the given end word (consistent with memory region definition.)  Doing the wordwise
  // loop within here minimizes the number of hash lookups necessary to read the map.  Words in
  // missing memory blocks are returned as -1 (invalid.)
  // -----------------------------------------------------------------------------------------------

  public long[] getWords(long startAddress, long endAddress) {
    
    Memory.checkAddress32(startAddress, endAddress);

    int wordCount = (int) ((endAddress - startAddress) / Memory.FULL_WORD_SIZE);
    // An empty range returns an empty array.
    long[] values = new long[wordCount];
    long curAddress = startAddress;
    long curBaseAddress = -1;
    MemoryBlock curMemBlock = null;
    for (int index = 0; index < wordCount; index++) {
      long baseAddress = curAddress & ~(BYTES_PER_BLOCK - 1);
      if (baseAddress != curBaseAddress) {
        curBaseAddress = baseAddress;
        // Reading never creates blocks or changes eviction order.
        curMemBlock = memBlockMap.get(curBaseAddress);
      }
      if (curMemBlock != null) {
        int offset = (int) ((curAddress - curBaseAddress) / Memory.FULL_WORD_SIZE);
        values[index] = curMemBlock.values[offset];
      }
      else {
        values[index] = Memory.UNMAPPED_VALUE;
      }
      curAddress += Memory.FULL_WORD_SIZE;
    }
    return values;
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // setRequeryFlags - Set or clear the requery mark of all memory words in the given range.
  // -----------------------------------------------------------------------------------------------

  public void setRequeryFlags(long startAddress, long endAddress, boolean requery) {
    
    Memory.checkAddress32(startAddress, endAddress);

    int wordCount = (int) ((endAddress - startAddress) / Memory.FULL_WORD_SIZE);
    long curAddress = startAddress;
    long curBaseAddress = -1;
    MemoryBlock curMemBlock = null;
    for (int index = 0; index < wordCount; index++) {
      long baseAddress = curAddress & ~(BYTES_PER_BLOCK - 1);
      if (baseAddress != curBaseAddress) {
        curBaseAddress = baseAddress;
        // Unlike the getters, this creates missing blocks. Clearing flags on an unknown range
        // therefore adds blocks whose words stay -1.
        curMemBlock = getMemoryBlockFromBaseAddress(curBaseAddress);
      }
      // The difference is below 512, so casting before dividing gives the same offset as
      // elsewhere.
      int offset = (int) (curAddress - curBaseAddress) / Memory.FULL_WORD_SIZE;
      if (requery) {
        curMemBlock.setRequery(offset);
      }
      else {
        curMemBlock.clearRequery(offset);
      }
      curAddress += Memory.FULL_WORD_SIZE;
    }
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // findBlocksWithUnmappedAddresses - Returns a list of memory blocks (in long array form - no 
  // separation between base and size, multiplications of BYTES_PER_BLOCK) containing any of the
  // memory words in the defined region (start address inclusive, end address exclusive) that do not
  // yet have a known value or that are marked as requiring requery.  Returns null if there are none.
  // -----------------------------------------------------------------------------------------------

  public long[] findBlocksWithUnmappedAddresses(long startAddress, long endAddress) {
    
    Memory.checkAddress32(startAddress, endAddress);

    Vector<Long> unmappedBlocks = new Vector<Long>();
    long curBaseAddress = -1;
    MemoryBlock curMemBlock = null;
    long curAddress = startAddress;
    while (curAddress < endAddress) {
      long baseAddress = curAddress & ~(BYTES_PER_BLOCK - 1);
      if (baseAddress != curBaseAddress) {
        curBaseAddress = baseAddress;
        curMemBlock = memBlockMap.get(curBaseAddress);
      }
      if (curMemBlock == null) {
        unmappedBlocks.add(curBaseAddress);
        // Jumps to the next block boundary so each block is listed at most once. For example,
        // 0x1208 gives 0x1408 & ~0x1FF = 0x1400. Blocks come out in ascending address order.
        curAddress = (curAddress + BYTES_PER_BLOCK) & ~(BYTES_PER_BLOCK - 1);
        continue;
      }
      int offset = (int) ((curAddress - curBaseAddress) / Memory.FULL_WORD_SIZE);
      // A known word that is not marked for requery needs no fetch. Any other word makes its whole
      // block needed.
      if (curMemBlock.values[offset] != Memory.UNMAPPED_VALUE && !curMemBlock.needRequery(offset)) {
        curAddress += Memory.FULL_WORD_SIZE;
        continue;
      }
      else {
        unmappedBlocks.add(curBaseAddress);
        curAddress = (curAddress + BYTES_PER_BLOCK) & ~(BYTES_PER_BLOCK - 1);
        continue;
      }
    }
    if (unmappedBlocks.size() > 0) {
      long[] rv = new long[unmappedBlocks.size()];
      for (int i = 0; i < rv.length; i++) {
        rv[i] = unmappedBlocks.elementAt(i);
      }
      return rv;
    }
    else {
      // An empty result, including one from an empty range, is null rather than a zero-length
      // array.
      return null;
    }
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // setOperationMode - Update to have the given requery state and the given diff mode.
  // -----------------------------------------------------------------------------------------------
  
  public void setOperationMode(boolean requeryExisting, Memory.DiffMode diffMode) {
    
    // Blocks only need visiting to mark requery, or when leaving DO_DIFF for DO_DIFF (reset) or
    // NO_DIFF (drop). A switch to FREEZE_DIFF keeps existing diff marks as they are.
    boolean needIteration = requeryExisting || (this.diffMode == Memory.DiffMode.DO_DIFF &&
        diffMode != Memory.DiffMode.FREEZE_DIFF);
    if (needIteration) {
      Iterator<MemoryBlock> iter = memBlockMap.values().iterator();
      while (iter.hasNext()) {
        MemoryBlock memBlock = iter.next();
        if (requeryExisting) {
          memBlock.setRequery();
        }
        if (this.diffMode == Memory.DiffMode.DO_DIFF && diffMode == Memory.DiffMode.DO_DIFF) {
          memBlock.resetDiff(); 
        }
        else if (this.diffMode == Memory.DiffMode.DO_DIFF && diffMode == Memory.DiffMode.NO_DIFF) {
          memBlock.destroyDiff();
        }
      }
    }
    // Assigned last because the checks above compare the old mode (this.diffMode) with the new
    // one.
    this.diffMode = diffMode;
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // updateWith - Incorporates the memory blocks of the given collection into this one.  Blocks that
  // already exist here are updated word by word (obeying diff mode); new blocks are inserted
  // directly (dropping their diff information when diff mode is off).  Afterwards the collection is
  // trimmed so that it does not grow too large.
  // -----------------------------------------------------------------------------------------------
  
  public void updateWith(MemoryCollection m) {
    
    Iterator<Map.Entry<Long, MemoryBlock>> iter = m.memBlockMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<Long, MemoryBlock> mEntry = iter.next();
      long baseAddress = mEntry.getKey();
      MemoryBlock memBlock = mEntry.getValue();
      if (memBlockMap.containsKey(baseAddress)) {
        // Existing blocks are merged word by word so that diff mode is obeyed. Source words of -1
        // are skipped by addWords and leave the current value in place.
        addWords(baseAddress, baseAddress + BYTES_PER_BLOCK, memBlock.values);
      }
      else {
        // The block object from m is inserted itself, so both collections then hold it. Its words,
        // requery bits and diff bits come along unchanged.
        memBlockMap.put(baseAddress, memBlock);
        memBlockQueue.addLast(baseAddress);
      	if (diffMode ==  Memory.DiffMode.NO_DIFF) {
      		memBlock.destroyDiff();
      	}
      }
    }
    // New blocks above are inserted without trimming, so one trim at the end brings the collection
    // back to at most maxBlocks - 1 blocks.
    trimMemoryBlocks();
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // Iterators.
  // -----------------------------------------------------------------------------------------------

  public Memory.DiffIterator getDiffIterator32(long startAddress, long endAddress) {
    return new DiffIterator32(startAddress, endAddress);
  }
  
  public Memory.DiffIterator getDiffIterator16(long startAddress, long endAddress) {
    return new DiffIterator16(startAddress, endAddress);
  }
  
  public Memory.DiffIterator getDiffIterator8(long startAddress, long endAddress) {
    return new DiffIterator8(startAddress, endAddress);
  }
  
  public Memory.ContentIterator getContentIterator32(long startAddress, long endAddress) {
    return new ContentIterator32(startAddress, endAddress);
  }
  
  public Memory.ContentIterator getContentIterator16(long startAddress, long endAddress) {
    return new ContentIterator16(startAddress, endAddress);
  }
  
  public Memory.ContentIterator getContentIterator8(long startAddress, long endAddress) {
    return new ContentIterator8(startAddress, endAddress);
  }
  
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================
  // INTERNAL/PRIVATE METHODS
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================
  
  // -----------------------------------------------------------------------------------------------
  // getMemoryBlockFromBaseAddress - Retrieves the raw MemoryBlock representation, from
  // the memBlockMap and the memBlockQueue, that begins at the given base address.  This method will
  // automatically create a new MemoryBlock if necessary.
  // -----------------------------------------------------------------------------------------------
  
  private MemoryBlock getMemoryBlockFromBaseAddress(long baseAddress) {
    
    MemoryBlock memBlock = memBlockMap.get(baseAddress);
    if (memBlock == null) {
      // Trimming before the put keeps the map within maxBlocks. The looked-up key is absent, so it
      // cannot be evicted here.
      trimMemoryBlocks();
      memBlock = new MemoryBlock(BYTES_PER_BLOCK);
      memBlockMap.put(baseAddress, memBlock);
    }
    else {
      // The long is boxed, so this is LinkedList.remove(Object), a linear scan. Moving the key to
      // the tail keeps the queue in least-recently-touched order for trimming.
      memBlockQueue.remove(baseAddress);
    }
    memBlockQueue.addLast(baseAddress);
    return memBlock;
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // trimMemoryBlocks - Removes all necessary memory blocks from the memBlockMap and memBlockQueue so
  // that a subsequent addition will not cause the size limit specified by maxBlocks to be exceeded.
  // This method should be called before any explicit request to add a new element to memBlockMap to
  // ensure the size limit is not hit.
  // -----------------------------------------------------------------------------------------------
  
  private void trimMemoryBlocks() {
    
    // Trims to at most maxBlocks - 1 entries so that one more block can be added without exceeding
    // maxBlocks. The oldest entry at the queue head goes first. With maxBlocks below 1 the loop
    // reaches an empty queue and removeFirst throws NoSuchElementException.
    while (memBlockQueue.size() >= maxBlocks) {
      memBlockMap.remove(memBlockQueue.removeFirst());
    }
    
  }
  
  // -----------------------------------------------------------------------------------------------
  // doDiff - Update diff information for the given offset in the given block (according to old and 
  // new value of the word, using bitwise xor to obtain diff in each byte).
  // -----------------------------------------------------------------------------------------------
  
  private void doDiff(MemoryBlock memBlock, int offset, long oldValue, long newValue) {
    
    int byteOffset = offset * Memory.FULL_WORD_SIZE;
    // XOR leaves nonzero exactly the bytes that changed. Byte b of the word is bits 8b to 8b+7, so
    // the lowest byte maps to the lowest address. For example, 0x11223344 to 0x11223355 gives 0x11
    // and marks only byte offset * 4.
    long diff = oldValue ^ newValue;
    for (int b = 0; b < Memory.FULL_WORD_SIZE; b++) {
      if ((diff & 0xFF) != 0) {
        memBlock.markDiff(byteOffset);
      }
      byteOffset++;
      diff >>= 8;
    }
    
  }
  
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================
  //
  // PRIVATE INTERNAL CLASSES
  //
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================
  // =================================================================================================
  
  // -----------------------------------------------------------------------------------------------
  // The MemoryBlock class represents a contiguous block of memory that maps from addresses to
  // their corresponding word values.  A "word" is simply a long value.
  // This class is formally a fixed-size block of memory corresponding to a contiguous region of the
  // address space.  It offers indication of requery status and (if DO_DIFF is set) indication of 
  // (byte-by-byte) difference status.  Word diffs may be inferred by word-wise ORing (or something 
  // similar) of the constituent byte diffs.
  // -----------------------------------------------------------------------------------------------
  
  private static class MemoryBlock {
    
    // ---------------------------------------------------------------------------------------------
    // Instance variables.
    // ---------------------------------------------------------------------------------------------
    
    long[] values;
    private int[] wordRequery;
    private int[] byteDiff;
    
    // ---------------------------------------------------------------------------------------------
    // MemoryBlock(...) - Simply check if the size is a multiple of 4 and construct a memory block
    // with the given size (and default settings) if so.  If not, an exception is thrown.
    // ---------------------------------------------------------------------------------------------
    
    MemoryBlock(int size) {
      
      if (size % Memory.FULL_WORD_SIZE != 0) {
        throw new IllegalArgumentException(
            "MemoryBlock size must be a multiple of Memory.FULL_WORD_SIZE!");
      }
      int nWords = size / Memory.FULL_WORD_SIZE;
      values = new long[nWords];
      for (int i = 0; i < nWords; i++) {
        // -1 marks a word whose value is not yet known.
        values[i] = Memory.UNMAPPED_VALUE;
      }
      // 512 bytes give 128 words and 4 requery ints. A word count that is not a multiple of 32
      // would leave trailing words without a requery bit.
      wordRequery = new int[nWords / 32];
      // A new block starts with every word marked for requery.
      setRequery();
      
    }
    
    // ---------------------------------------------------------------------------------------------
    // The following methods just manage the internal "requery" and "diff" states (via integer bit- 
    // -arrays as appropriate.)
    // ---------------------------------------------------------------------------------------------
    
    boolean needRequery(int offset) {
      // Word offset selects int offset >> 5 and bit offset & 31. For example, word 37 is bit 5 of
      // int 1.
      return (wordRequery[offset >> 5] & (1 << (offset & 31))) != 0;
    }
    
    void clearRequery(int offset) {
      wordRequery[offset >> 5] &= ~(1 << (offset & 31));
    }
    
    void setRequery(int offset) {
      wordRequery[offset >> 5] |= (1 << (offset & 31));
    }
    
    void setRequery() {
      for (int i = 0; i < wordRequery.length; i++) {
        // -1 sets all 32 bits.
        wordRequery[i] = -1;
      }
    }
    
    void destroyDiff() {
      byteDiff = null;
    }
    
    void resetDiff() {
      if (byteDiff != null) {
        for (int i = 0; i < byteDiff.length; i++) {
          byteDiff[i] = 0;
        }
      }
    }
    
    void clearDiff(int offset) {
      if (byteDiff != null) {
        byteDiff[offset >> 5] &= ~(1 << (offset & 31));
      }
    }
    
    void markDiff(int offset) {
      if (byteDiff == null) {
        // 4 bytes in a long, as many longs as values array, store one bit only
        // for each byte and store as int as only word size
        byteDiff = new int[(values.length * Memory.FULL_WORD_SIZE) / 32];
      }
      byteDiff[offset >> 5] |= (1 << (offset & 31));
    }
    
    int[] getDiff() {
      return byteDiff;
    }
    
  }
  
  // =================================================================================================
  // =================================================================================================
  // ITERATORS
  // =================================================================================================
  // =================================================================================================
    
  // -----------------------------------------------------------------------------------------------
  // DiffIterator - Class to make iteration over the diff bits located inside a contiguous region of
  // memory more efficient by storing direct references to the diff arrays and just stepping along.
  // Should be initialized either on construction or reset for the region of memory over which the 
  // iteration should be run.  This abstract level iterates through blocks of memElemSize bytes, as
  // given by a subclass of this level; a block counts as changed if any of its bytes changed.
  // -----------------------------------------------------------------------------------------------
  
  private abstract class BasicDiffIterator implements Memory.DiffIterator {
    
    private long startAddress;
    private long endAddress;
    private long curAddress;
    private int[] diffBlock;
    private int diffOffset;
    private int diffShift;
    private int memElemSize;
    private int baseDiffMask;
    
    protected BasicDiffIterator(long startAddress, long endAddress, int memElemSize) {
      this.memElemSize = memElemSize;
      // There is one diff bit per byte, so a 4-byte element tests 4 bits (mask 0xF), 2 bytes test
      // 0x3 and 1 byte tests 0x1.
      baseDiffMask = (1 << memElemSize) - 1;
      // This is a virtual call: the subclass override runs here, so the 16- and 32-bit iterators
      // check alignment at construction too.
      reset(startAddress, endAddress);
    }

    public void reset() {
      curAddress = startAddress;
      long baseAddress = curAddress & ~(BYTES_PER_BLOCK - 1);
      MemoryBlock memBlock = memBlockMap.get(baseAddress);
      diffBlock = (memBlock != null ? memBlock.getDiff() : null);
      // For example, start 0x1234 has base 0x1200 and byte offset 52, which gives diff int 1, bit
      // 20.
      int byteOffset = (int) (startAddress - baseAddress);
      diffOffset = (byteOffset >> 5);
      diffShift = (byteOffset & 31);
    }
    
    public void reset(long startAddress, long endAddress) {
      this.startAddress = startAddress;
      this.endAddress = endAddress;
      reset();
    }

    public boolean hasNext() {
      return (curAddress < endAddress);
    }
    
    public boolean nextDiff() {
      if (hasNext()) {
        boolean diff = 
            (diffBlock != null ? ((diffBlock[diffOffset] >> diffShift) & baseDiffMask) != 0 : false);
        advance(1);
        return diff;
      }
      else {
        throw new NoSuchElementException("End address reached in DiffIterator.");
      }
    }
    
    public void advance(int num) {
      curAddress += (memElemSize * num);
      diffShift += (memElemSize * num);
      // Carries whole 32-bit ints into diffOffset. Masking with 15 stays correct even after a jump
      // of several blocks, because the block is looked up from curAddress.
      diffOffset += (diffShift >> 5);
      diffShift &= 31;
      // The constant 16 is the int count of a block's diff array (512 bytes at one bit each, 32
      // bits per int). Reaching it means the next block has been entered. It must be kept in step
      // with BYTES_PER_BLOCK.
      if (diffOffset >= 16) {
        long baseAddress = curAddress & ~(BYTES_PER_BLOCK - 1);
        MemoryBlock memBlock = memBlockMap.get(baseAddress);
        diffBlock = (memBlock != null ? memBlock.getDiff() : null);
        diffOffset &= 15;
      }
    }

  }
  
  private class DiffIterator32 extends BasicDiffIterator {
    
    public DiffIterator32(long startAddress, long endAddress) {
      super(startAddress, endAddress, Memory.FULL_WORD_SIZE);
    }

    @Override
    public void reset(long startAddress, long endAddress) {
      Memory.checkAddress32(startAddress, endAddress);
      super.reset(startAddress, endAddress);
    }
    
  }
  
  private class DiffIterator16 extends BasicDiffIterator {

    public DiffIterator16(long startAddress, long endAddress) {
      super(startAddress, endAddress, Memory.HALF_WORD_SIZE);
    }

    @Override
    public void reset(long startAddress, long endAddress) {
      Memory.checkAddress16(startAddress, endAddress);
      super.reset(startAddress, endAddress);
    }
    
  }

  /**
   * There is no override of reset, so byte-sized iteration applies no alignment check.
   */
  private class DiffIterator8 extends BasicDiffIterator {

    public DiffIterator8(long startAddress, long endAddress) {
      super(startAddress, endAddress, 1);
    }

  }
  
  // -----------------------------------------------------------------------------------------------
  // ContentIterator - Class to make iteration over the values contained inside a contiguous region 
  // of memory more efficient by storing direct references to the values arrays and just stepping 
  // along.  Should be initialized either on construction or reset for the region of memory over 
  // which the iteration should be run.  This abstract level iterates through blocks of memElemSize
  // bytes, as given by a subclass of this level; higher level subclasses and client users can
  // splice together multiple byte blocks to effectively obtain the whole-word content.
  // -----------------------------------------------------------------------------------------------
  
  private abstract class BasicContentIterator implements Memory.ContentIterator {
    
    private long startAddress;
    private long endAddress;
    private long curAddress;
    private long[] values;
    private int valueOffset;
    private int valueShift;
    private int memElemSize;
    private long baseValueMask;
    
    protected BasicContentIterator(long startAddress, long endAddress, int memElemSize) {
      this.memElemSize = memElemSize;
      // 4 bytes give 0xFFFFFFFF, 2 give 0xFFFF and 1 gives 0xFF.
      baseValueMask = (1L << (8 * memElemSize)) - 1;
      reset(startAddress, endAddress);
    }

    public void reset() {
      curAddress = startAddress;
      long baseAddress = curAddress & ~(BYTES_PER_BLOCK - 1);
      MemoryBlock memBlock = memBlockMap.get(baseAddress);
      values = (memBlock != null ? memBlock.values : null);
      int byteOffset = (int) (startAddress - baseAddress);
      valueOffset = (byteOffset >> 2);
      // The shift is in bits: byte k within a word sits at bits 8k, matching doDiff's byte order.
      // For example, byte offset 0x35 gives word 13, shift 8.
      valueShift = ((byteOffset & 3) << 3);
    }
    
    public void reset(long startAddress, long endAddress) {
      this.startAddress = startAddress;
      this.endAddress = endAddress;
      reset();
    }

    public boolean hasNext() {
      return (curAddress < endAddress);
    }
    
    public long nextValue() {
      if (hasNext()) {
        long value;
        if (values != null) {
          // An unknown word (-1) is returned whole as -1 rather than masked, so callers can tell
          // unknown bytes from 0xFF.
          if (values[valueOffset] < 0) {
            value = values[valueOffset];
          }
          else {
            value = (values != null ? (values[valueOffset] >> valueShift) & baseValueMask : Memory.UNMAPPED_VALUE);
          }
        }
        else {
          // Words in a missing block read as -1.
          value = Memory.UNMAPPED_VALUE;
        }
        advance(1);
        return value;
      }
      else {
        throw new NoSuchElementException("End address reached in ContentIterator.");
      }
    }
    
    public void advance(int num) {
      curAddress += (memElemSize * num);
      // valueShift counts bits, 32 per word, so the >> 5 carry moves on to the next word.
      valueShift += (memElemSize * 8 * num);
      valueOffset += (valueShift >> 5);
      valueShift &= 31;
      // The constant 128 is the word count of one block (512 / 4). When valueOffset reaches it,
      // curAddress has crossed into the next block, so that block's values are fetched and the
      // offset wrapped. It must be kept in step with BYTES_PER_BLOCK.
      if (valueOffset >= 128) {
        long baseAddress = curAddress & ~(BYTES_PER_BLOCK - 1);
        MemoryBlock memBlock = memBlockMap.get(baseAddress);
        values = (memBlock != null ? memBlock.values : null);
        valueOffset &= 127;
      }
    }

  }
  
  private class ContentIterator32 extends BasicContentIterator {
    
    public ContentIterator32(long startAddress, long endAddress) {
      super(startAddress, endAddress, Memory.FULL_WORD_SIZE);
    }
    
    @Override
    public void reset(long startAddress, long endAddress) {
      Memory.checkAddress32(startAddress, endAddress);
      super.reset(startAddress, endAddress);
    }
    
  }
  
  private class ContentIterator16 extends BasicContentIterator {

    public ContentIterator16(long startAddress, long endAddress) {
      super(startAddress, endAddress, Memory.HALF_WORD_SIZE);
    }

    @Override
    public void reset(long startAddress, long endAddress) {
      Memory.checkAddress16(startAddress, endAddress);
      super.reset(startAddress, endAddress);
    }
    
  }

  private class ContentIterator8 extends BasicContentIterator {

    public ContentIterator8(long startAddress, long endAddress) {
      super(startAddress, endAddress, 1);
    }

  }
  
}
