/*
 * Checks that an OffsetVector with offset -5 takes logical indices 5 to 7, and that offset 0 maps
 * the same elements to 0 to 2.
 */
package monitor.misc;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * The block info vector of Sequence.compressRepeatingSequences, indexed by trace positions.
 */
public class OffsetVectorTest {

	@Test
	public void logicalIndicesRunFromFirstIndexToSize() {
		int firstIndex = 5;
		Vector<String> v = new OffsetVector<String>(-firstIndex, 3);
		for (int i = 0; i < 3; i++)
			v.add(null);
		v.set(5, "a");
		v.set(6, "b");
		v.set(7, "c");
		StringBuilder visited = new StringBuilder();
		// Passing needs size() to report 8, the logical end, under offset -5.
		for (int index = firstIndex; index < v.size(); index++)
			visited.append(v.elementAt(index));
		assertEquals("abc", visited.toString());
		((OffsetVector<String>) v).setIndexOffset(0);
		assertEquals("a", v.elementAt(0));
		assertEquals(3, v.size());
	}
}
