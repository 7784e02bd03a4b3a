package monitor.gdb.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The block bookkeeping Sequence relies on when it commits and merges instruction blocks.
 */
public class BlockTest {

	/** commitInstrBlock numbers only unassigned blocks; the tail merge needs the new count. */
	@Test
	public void newBlockIsUnassignedAndDecrReturnsTheNewCount() {
		InstructionBlock block = new InstructionBlock(0x100, 0x108);
		assertTrue(block.getId() < 0);
		block.incrRefCount();
		block.incrRefCount();
		assertEquals(1, block.decrRefCount());
		assertEquals(0, block.decrRefCount());
	}
}
