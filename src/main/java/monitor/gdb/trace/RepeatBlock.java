package monitor.gdb.trace;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * A {@link RepeatBlock} is a special child class of {@link BlockGroup} that
 * does not actually contain any other blocks. Instead, it simply keeps track of
 * the number of times the specified {@link Block} is being repeated. This
 * permits the block to be stored only once.
 */
public class RepeatBlock extends BlockGroup {

	// -----------------------------------------------------------------------
	// Private data
	// -----------------------------------------------------------------------

	/**
	 * Contained block that is being repeated.
	 */
	private Block block;

	/**
	 * Number of times the contained block is being repeated.
	 */
	private int repeatCount;

	/**
	 * Constructor. Stores the data.
	 * 
	 * @param block
	 *            the {@link Block} being repeated
	 * @param repeatCount
	 *            number of times that block is being repeated
	 */
	public RepeatBlock(Block block, int repeatCount) {
		// The count is not checked. Zero expands to an empty list with length 0. A negative count
		// makes expand() throw.
		this.block = block;
		this.repeatCount = repeatCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#contains(monitor.gdb.trace.Block)
	 */
	public boolean contains(Block blockCheck) {
		// Containment is by identity, not equals(), and nested groups are searched.
		if (block == blockCheck)
			return true;
		if (block instanceof BlockGroup)
			return ((BlockGroup) block).contains(blockCheck);
		return false;
	}

	/**
	 * Returns the block being repeated.
	 * 
	 * @return contained block
	 */
	public Block getBlock() {
		return block;
	}

	/**
	 * Returns the number of times the block is being repeated.
	 * 
	 * @return repeat count
	 */
	public int getRepeatCount() {
		return repeatCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#hashCode()
	 */
	public int hashCode() {
		// Only the repeated block's id feeds the hash. The same block repeated different numbers
		// of times shares a hash, and equals() still tells such blocks apart.
		return block.getId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {

		// This object and o are unequal unless o is also a RepeatBlock.
		if (o instanceof RepeatBlock) {

			// The two objects are equal if they are repeating the same block
			// the same number of times.
			RepeatBlock otherBlock = (RepeatBlock) o;
			return otherBlock.repeatCount == repeatCount
					&& otherBlock.block.equals(block);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#toString()
	 */
	public String toString() {
		return "REPEAT: (" + repeatCount + " times)\n    "
				+ block.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#toShortString()
	 */
	public String toShortString() {
		return block.toShortString() + "x" + repeatCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#getExpandedLength()
	 */
	public int getExpandedLength() {
		// Nested lengths multiply, e.g. 3 repeats of a group with expanded length 4 gives 12. A
		// plain block counts 1 per repeat.
		if (block instanceof BlockGroup)
			return repeatCount * ((BlockGroup) block).getExpandedLength();
		return repeatCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#expand()
	 */
	public List<Block> expand() {

		// Expand this block first in case it is a group.
		if (block instanceof BlockGroup) {

			// Append the expanded block again and again repeatCount times.
			List<Block> expandedBlock = ((BlockGroup) block).expand();
			// Presized to the final size, e.g. 3 × 4 = 12 entries, so no growth occurs while
			// appending.
			Vector<Block> expandedAll =
					new Vector<Block>(repeatCount * expandedBlock.size());
			for (int i = 0; i < repeatCount; i++)
				expandedAll.addAll(expandedBlock);

			return expandedAll;
		}

		// Only return repeatCount instances of the same block if not a group.
		return Collections.nCopies(repeatCount, block);
	}

	/**
	 * Increments the reference count of the block.
	 */
	void incrRefCount() {
		// The repeated block is counted once per RepeatBlock, not once per repetition.
		// decrRefCount must mirror this exactly.
		block.incrRefCount();
		super.incrRefCount();
	}

	/**
	 * Decrements the reference count of the block.
	 */
	int decrRefCount() {
		block.decrRefCount();
		return super.decrRefCount();
	}
}
