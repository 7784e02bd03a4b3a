package monitor.gdb.trace;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link BlockGroup} is a {@link Block} that groups other blocks together.
 * There are two types of groups. One type is truly a group of other blocks. The
 * second type is more of a mutation of an {@link Block}.
 * <ul>
 * <li>Normal blocks only describe the instructions in a trace. A
 * {@link RepeatBlock} loosely couples a block with another number in order to
 * describe the number of times that the block is repeated consecutively.
 * </ul>
 * <p>
 * There are two types of blocks groups:
 * <ol>
 * <li>Blocks that contain other blocks and are thus a composite structure.
 * <li>Blocks that loosely couple another block.
 * </ol>
 */
public abstract class BlockGroup extends Block {

  // -----------------------------------------------------------------------
  // Package-private constructors and methods
  // -----------------------------------------------------------------------

  /**
   * Constructor for subclasses.
   */
  protected BlockGroup() {
  };

  /*
   * (non-Javadoc)
   * 
   * @see monitor.gdb.trace.Block#getType()
   */
  public BlockType getType() {
    // RepeatBlock and SequenceBlock both report INSTRUCTION_GROUP through this method.
    return BlockType.INSTRUCTION_GROUP;
  }

  /**
   * Searches anywhere in this {@link BlockGroup} to find the specified
   * {@link Block}.
   * 
   * @param blockCheck
   *          {@link Block} to search for
   * @return true if the {@link Block} is in this group.
   */
  abstract public boolean contains(Block blockCheck);

  /**
   * Searches anywhere in this {@link BlockGroup} to find any of the
   * {@link Block}s in the specified collection.
   * 
   * @param blocksCheck
   *          set of {@link Block}s to search for.
   * @return true if any one of the {@link Block}s in this group.
   */
  public boolean containsOneOf(Collection<Block> blocksCheck) {
    // An empty collection gives false. The search stops at the first block found, and each check
    // is a full recursive contains().
    for (Iterator<Block> iter = blocksCheck.iterator(); iter.hasNext();) {
      if (contains(iter.next()))
        return true;
    }
    return false;
  }

  /**
   * Returns the length of the group if it were expanded.
   * 
   * @return expanded length of the group.
   */
  abstract public int getExpandedLength();

  /**
   * Fully expands this block and returns an equivalent set of contiguous
   * blocks.
   * 
   * @return the expanded block set.
   */
  abstract public List<Block> expand();

  /**
   * Returns an iterator that iterates in sequential order through all the
   * contained {@link Block}s.
   * 
   * @return block iterator
   */
  public Iterator<Block> expandIterator() {
    // Builds the whole expanded list before iterating. Cost and memory grow with
    // getExpandedLength(), not with the number of direct children.
    return expand().iterator();
  }

  /**
   * Returns a hash based on the contents of the composite structure.
   */
  abstract public int hashCode();

  /**
   * Checks the equality of the composite structure.
   */
  abstract public boolean equals(Object o);
}
