package monitor.gdb.trace;

import java.util.List;
import java.util.Vector;

/**
 * A {@link SequenceBlock} contains an ordered sequence of {@link Block} objects
 * that represent the code that is executed in the order that the blocks appear
 * in the set.
 */
public class SequenceBlock extends BlockGroup {

	// -----------------------------------------------------------------------
	// Private data
	// -----------------------------------------------------------------------

	/**
	 * Set of {@link Block}s contained within the sequence.
	 */
	private final Block[] blocks;

	/**
	 * Hash computed from all the block objects.
	 */
	private final int hash;

	/**
	 * Constructor. Stores the data.
	 * 
	 * @param blocks
	 *            ordered block variable array
	 */
	public SequenceBlock(Block... blocks) {

		// The array is kept as given, and the hash below is computed only here. The array must not
		// change after construction.
		this.blocks = blocks;

		// Computes the hash which is the XOR of all the block ids.
		int hash = 0;
		// XOR ignores order and cancels duplicates. Ids 5 and 3 give 6 in either order, and [A, A]
		// gives 0. equals() still compares position by position.
		for (int i = 0; i < blocks.length; i++)
			hash ^= blocks[i].getId();
		this.hash = hash;
	}

	/**
	 * Returns a specified {@link Block} from the sequence.
	 * 
	 * @param i
	 *            index of the block in the sequence
	 */
	public Block getBlock(int i) {
		return blocks[i];
	}

	/**
	 * Returns the blocks contained in the sequence.
	 * 
	 * @return block array
	 */
	public Block[] getBlocks() {
		// This is the internal array, not a copy.
		return blocks;
	}

	/**
	 * Returns the number of blocks in the sequence.
	 * 
	 * @return sequence length
	 */
	public int getLength() {
		return blocks.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#getExpandedLength()
	 */
	public int getExpandedLength() {
		// Each plain block counts 1. Nested groups add their own expanded length.
		int length = 0;
		for (int i = 0; i < blocks.length; i++) {
			if (blocks[i] instanceof BlockGroup)
				length += ((BlockGroup) blocks[i]).getExpandedLength();
			else
				length++;
		}
		return length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * monitor.gdb.trace.BlockGroup#contains(monitor.gdb.trace.Block)
	 */
	@Override
	public boolean contains(Block blockCheck) {
		for (int i = 0; i < blocks.length; i++) {
			// Identity comparison, recursing into nested groups.
			if (blocks[i] == blockCheck)
				return true;
			if (blocks[i] instanceof BlockGroup) {
				if (((BlockGroup) blocks[i]).contains(blockCheck))
					return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.Block#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {

		// This object and o are unequal unless o is also a SequenceBlock.
		if (o instanceof SequenceBlock) {
			SequenceBlock otherSeqBlock = (SequenceBlock) o;
			if (blocks.length == otherSeqBlock.blocks.length) {
				for (int i = 0; i < blocks.length; i++) {

					// We can use the equals method on the blocks since they
					// override Object.equals.
					if (!blocks[i].equals(otherSeqBlock.blocks[i]))
						return false;
				}
				return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#hashCode()
	 */
	public int hashCode() {
		return hash;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#expand()
	 */
	public List<Block> expand() {
		Vector<Block> expanded = new Vector<Block>(2);
		expandSequence(this, expanded);
		return expanded;
	}

	/**
	 * Recursively expands all of the sequence blocks contained in the upper
	 * level sequence block.
	 * 
	 * @param seqBlock
	 *            the sequence to expand
	 * @param expanded
	 *            vector into which the expanded blocks are written
	 */
	private static void expandSequence(SequenceBlock seqBlock,
			Vector<Block> expanded) {
		Block[] blocks = seqBlock.blocks;
		for (int i = 0; i < blocks.length; i++) {
			// Nested groups expand through their own expand(), so repeats inside a sequence are
			// unrolled too.
			if (blocks[i] instanceof BlockGroup)
				expanded.addAll(((BlockGroup) blocks[i]).expand());
			else
				expanded.add(blocks[i]);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#toString()
	 */
	public String toString() {
		StringBuilder str = new StringBuilder("SEQUENCE:");
		for (int i = 0; i < blocks.length; i++) {
			str.append("\n    ");
			str.append(blocks[i].toString());
		}
		str.append("\nEND SEQUENCE");
		return str.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.BlockGroup#toShortString()
	 */
	public String toShortString() {
		StringBuilder str = new StringBuilder(super.toShortString());
		str.append("[");
		// The index advances inside the body so separators go only between items. An empty
		// sequence gives "[]".
		for (int i = 0; i < blocks.length;) {
			str.append(blocks[i].toShortString());
			if (++i < blocks.length)
				str.append(", ");
		}
		str.append("]");
		return str.toString();
	}

	/**
	 * Increments the reference count of all the contained blocks.
	 */
	void incrRefCount() {
		// Every child is incremented once along with this block. decrRefCount must undo exactly
		// the same set.
		for (int i = 0; i < blocks.length; i++)
			blocks[i].incrRefCount();
		super.incrRefCount();
	}

	/**
	 * Decrements the reference count of all the contained blocks.
	 */
	int decrRefCount() {
		for (int i = 0; i < blocks.length; i++)
			blocks[i].decrRefCount();
		return super.decrRefCount();
	}
}
