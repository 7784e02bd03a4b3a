package monitor.gdb.trace;

import monitor.Util;

/**
 * An {@link InstructionBlock} is a contiguous sequence of instructions from a
 * program executed by a processor, described by its start and end addresses.
 */
public class InstructionBlock extends Block {

	// -----------------------------------------------------------------------
	// Private data
	// -----------------------------------------------------------------------

	/**
	 * Start address of the blocks.
	 */
	private final long startAddress;

	/**
	 * End address of the blocks.
	 */
	private long endAddress;

	// -----------------------------------------------------------------------
	// Package-private constructors and methods
	// -----------------------------------------------------------------------

	/**
	 * Constructor. Stores data from the specified arguments.
	 * 
	 * @param startAddress
	 *            start address of the block
	 * @param endAddress
	 *            end address of the block
	 */
	InstructionBlock(long startAddress, long endAddress) {
		this.startAddress = startAddress;
		this.endAddress = endAddress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "instructions " + Util.longToHex(startAddress, 8) + " : "
				+ Util.longToHex(endAddress, 8) + "    " + super.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.Block#toShortString()
	 */
	public String toShortString() {
		return super.toShortString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.Block#getType()
	 */
	public BlockType getType() {
		return BlockType.INSTRUCTION;
	}

	/**
	 * Returns the start address of the block.
	 * 
	 * @return block start address
	 */
	public long getStartAddress() {
		return startAddress;
	}

	/**
	 * Returns the end address of the block.
	 * 
	 * @return block end address
	 */
	public long getEndAddress() {
		return endAddress;
	}

	/**
	 * Returns a key that uniquely identifies this block based only on the
	 * start/end addresses.
	 * 
	 * @return 64-bit identification key
	 */
	public long getKey() {
		// The start goes in the upper 32 bits and the end in the lower 32. Keys are unique only
		// while both addresses fit in 32 bits, e.g. 0x1000 and 0x1040 give 0x0000100000001040.
		return (startAddress << 32) | (endAddress);
	}

	/**
	 * Extends the block until the new end address. This method is used when it
	 * is detected that a block can be extended to a new end address.
	 * 
	 * @param newEndAddress
	 *            the new end address of the block
	 * @throws IllegalArgumentException
	 *             thrown if newEndAddress is less than the existing end
	 *             address
	 */
	public void extendBlock(long newEndAddress) {
		// An equal end is allowed, and the end never moves backwards. Extending changes getKey(),
		// so a key taken earlier no longer matches this block.
		if (newEndAddress < endAddress)
			throw new IllegalArgumentException("newEndAddress < endAddress!");
		endAddress = newEndAddress;
	}

}
