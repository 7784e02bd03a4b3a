/*
 * Caches decoded instructions in blocks of 128 slots, keyed by each block's base address, and
 * evicts the least recently written blocks once maxBlocks is reached. An address splits into a
 * base, found by clearing its low nine bits, and a slot offset. Writes create or refresh a block,
 * while reads and mapping queries only look. Unfilled slots stay null, and
 * findBlocksWithUnmappedAddresses lets a caller fill the gaps block by block.
 */
package monitor.gdb.instruction;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

public class InstructionCollection {
	public InstructionCollection(int maxBlocks) {
		this.maxBlocks = maxBlocks;
	}

	public void clear() {
		this.instrBlockMap.clear();
		this.instrBlockQueue.clear();
	}

	public void addInstruction(long address, Instruction instr) {
		Instruction.checkAddress(address);

		// Example: address 0x1234 gives base 0x1200 and offset 0x34 / 4 = 13.
		long baseAddress = address & (~INSTRUCTION_ADDRESS_MASK);
		// Fetching the block through this helper moves it to the most recently used end of the
		// eviction queue, and may evict an older block.
		Instruction[] instrs = getInstructionBlockFromBaseAddress(baseAddress);
		int offset = (int) ((address & INSTRUCTION_ADDRESS_MASK) / Instruction.BYTE_SIZE);
		instrs[offset] = instr;
	}

	public void addInstructions(long startAddress, long endAddress, Instruction[] instrs) {
		Instruction.checkAddress(startAddress, endAddress);

		// The array must hold exactly one instruction per 4-byte slot; for example, an 8-byte
		// range needs 2 entries.
		if (instrs.length != (int) ((endAddress - startAddress) / Instruction.BYTE_SIZE))
			throw new IllegalArgumentException("Number of instructions provided does not match address region size.");

		long curBaseAddress = -1;
		Instruction[] curInstrBlock = null;
		int instrIndex = 0;
		long curAddress = startAddress;
		while (curAddress < endAddress) {
			long baseAddress = curAddress & (~INSTRUCTION_ADDRESS_MASK);
			// The block is re-fetched only when the loop crosses into a new base address, so a
			// range spanning two blocks does two lookups.
			if (baseAddress != curBaseAddress) {
				curBaseAddress = baseAddress;
				curInstrBlock = getInstructionBlockFromBaseAddress(curBaseAddress);
			}

			int offset = (int) ((curAddress - curBaseAddress) / Instruction.BYTE_SIZE);
			curInstrBlock[offset] = instrs[instrIndex];

			curAddress += Instruction.BYTE_SIZE;
			instrIndex++;
		}
	}

	public Instruction getInstruction(long address) {
		Instruction.checkAddress(address);

		long baseAddress = address & (~INSTRUCTION_ADDRESS_MASK);
		// Reads use the map directly and do not refresh the block's place in the eviction queue.
		Instruction[] instrs = instrBlockMap.get(baseAddress);
		// A null result covers both a missing block and an empty slot in an existing block.
		if (instrs == null)
			return null;
		int offset = (int) ((address & INSTRUCTION_ADDRESS_MASK) / Instruction.BYTE_SIZE);
		return instrs[offset];
	}

	public Instruction[] getInstructions(long startAddress, long endAddress) {
		Instruction.checkAddress(startAddress, endAddress);

		int instrCount = (int) ((endAddress - startAddress) / Instruction.BYTE_SIZE);
		Instruction[] instrs = new Instruction[instrCount];

		long curAddress = startAddress;
		long curBaseAddress = -1;
		Instruction[] curInstrBlock = null;
		for (int index = 0; index < instrCount; index++) {
			long baseAddress = curAddress & (~INSTRUCTION_ADDRESS_MASK);
			if (baseAddress != curBaseAddress) {
				curBaseAddress = baseAddress;
				curInstrBlock = instrBlockMap.get(curBaseAddress);
			}

			// Addresses in a missing block get a fresh invalid instruction, but an empty slot in
			// an existing block comes back as null.
			if (curInstrBlock != null)
				instrs[index] = curInstrBlock[(int) ((curAddress & INSTRUCTION_ADDRESS_MASK) / Instruction.BYTE_SIZE)];
			else
				instrs[index] = new InvalidInstruction(curAddress);

			curAddress += Instruction.BYTE_SIZE;
		}

		return instrs;
	}

	public boolean isAddressMapped(long address) {
		Instruction.checkAddress(address);

		long baseAddress = address & (~INSTRUCTION_ADDRESS_MASK);
		Instruction[] instrBlock = instrBlockMap.get(baseAddress);
		if (instrBlock != null) {
			int offset = (int) ((address - baseAddress) / Instruction.BYTE_SIZE);
			return (instrBlock[offset] != null);
		} else
			return false;
	}

	/**
	 * Returns each block base in the range that is absent or has an empty slot, in ascending order
	 * and once each, or null when every slot is filled.
	 */
	public long[] findBlocksWithUnmappedAddresses(long startAddress, long endAddress) {
		Instruction.checkAddress(startAddress, endAddress);
		Vector<Long> unmappedBlocks = new Vector<Long>();
		long curBaseAddress = -1;
		Instruction[] curInstrBlock = null;

		long curAddress = startAddress;
		while (curAddress < endAddress) {
			long baseAddress = curAddress & (~INSTRUCTION_ADDRESS_MASK);
			if (baseAddress != curBaseAddress) {
				curBaseAddress = baseAddress;
				curInstrBlock = instrBlockMap.get(baseAddress);
			}

			if (curInstrBlock == null) {
				unmappedBlocks.add(curBaseAddress);
				// round curAddress to the next block
				curAddress = ((curAddress + INSTRS_BYTES_PER_BLOCK) & (~INSTRUCTION_ADDRESS_MASK));
				continue;
			}

			int offset = (int) ((curAddress - curBaseAddress) / Instruction.BYTE_SIZE);
			if (curInstrBlock[offset] == null) {
				unmappedBlocks.add(curBaseAddress);
				// round curAddress to the next block
				curAddress = ((curAddress + INSTRS_BYTES_PER_BLOCK) & (~INSTRUCTION_ADDRESS_MASK));
				continue;
			}

			curAddress += Instruction.BYTE_SIZE;
		}

		// An empty result is reported as null, not as a zero-length array.
		if (unmappedBlocks.size() > 0) {
			long[] rv = new long[unmappedBlocks.size()];
			for (int i = 0; i < rv.length; i++)
				rv[i] = unmappedBlocks.elementAt(i);
			return rv;
		}
		return null;
	}

	private Instruction[] getInstructionBlockFromBaseAddress(long baseAddress) {
		Instruction[] instrs = this.instrBlockMap.get(baseAddress);
		if (instrs == null) {
			// Trimming before inserting keeps the map at no more than maxBlocks entries once the
			// new block is added.
			trimInstructionBlocks();

			// instruction block does not exist, create a new one
			instrs = new Instruction[INSTRS_PER_BLOCK];
			this.instrBlockMap.put(baseAddress, instrs);
		} else
			this.instrBlockQueue.remove(baseAddress);
		this.instrBlockQueue.addLast(baseAddress);

		return instrs;
	}

	private void trimInstructionBlocks() {
		// Evicts from the head, the least recently written block, until there is room for one
		// more.
		while (this.instrBlockQueue.size() >= maxBlocks) {
			instrBlockMap.remove(instrBlockQueue.removeFirst());
		}
	}

	private HashMap<Long, Instruction[]> instrBlockMap = new HashMap<Long, Instruction[]>();
	/**
	 * Holds the base addresses in order of last write, oldest first, with the same keys as the
	 * map.
	 */
	private LinkedList<Long> instrBlockQueue = new LinkedList<Long>();
	private int maxBlocks;

	public final static int INSTRS_PER_BLOCK = 128;
	public final static long INSTRS_BYTES_PER_BLOCK = INSTRS_PER_BLOCK * Instruction.BYTE_SIZE;
	/**
	 * This mask of 511 selects the byte offset within a 512-byte block, and its complement gives
	 * the base address.
	 */
	private final static long INSTRUCTION_ADDRESS_MASK = INSTRS_BYTES_PER_BLOCK - 1;

	/**
	 * At this default, a full cache holds 65536 blocks of 128 slots, which is 8,388,608
	 * instruction references.
	 */
	public final static int DEFAULT_MAX_BLOCKS = 65536;
}
