package monitor.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import monitor.misc.NodeLinkedList.Node;

import org.junit.Test;

/**
 * The list operations the trace sequence (Sequence, Trace) performs on its nodes.
 */
public class NodeLinkedListTest {

	private static NodeLinkedList<String> listOf(String values) {
		NodeLinkedList<String> list = new NodeLinkedList<String>();
		for (char c : values.toCharArray())
			list.addToTail(String.valueOf(c));
		return list;
	}

	/**
	 * Returns the values head to tail, after checking that the back links and size agree.
	 */
	private static String str(NodeLinkedList<String> list) {
		StringBuilder fwd = new StringBuilder(), back = new StringBuilder();
		for (Node<String> node = list.getHead(); node != null; node = node.getNext())
			fwd.append(node.value);
		for (Node<String> node = list.getTail(); node != null; node = node.getPrev())
			back.insert(0, node.value);
		assertEquals(fwd.toString(), back.toString());
		assertEquals(fwd.length(), list.size());
		return fwd.toString();
	}

	/** Sequence.compress: detach head..tail range, compress it as a list, reattach it. */
	@Test
	public void detachedRangeIsAdoptedAndReattachedWithTheSameNodes() {
		NodeLinkedList<String> list = listOf("abcd");
		Node<String> b = list.getHead().getNext(), d = list.getTail();
		list.unlink(b, d);
		NodeLinkedList<String> part = new NodeLinkedList<String>(b, d);
		assertEquals("a", str(list));
		assertEquals("bcd", str(part));
		list.addToTail(part);
		assertEquals("abcd", str(list));
		assertSame(b, list.getHead().getNext());
		assertSame(d, list.getTail());
		assertEquals(0, part.size());
	}

	/** Walks that unlink as they go (expand, doRepeatingSequencesCompression). */
	@Test
	public void unlinkReturnsTheNodeAfterTheRemovedOnes() {
		NodeLinkedList<String> list = listOf("abcde");
		Node<String> b = list.getHead().getNext();
		assertEquals("c", list.unlink(b).value);
		assertEquals("d", list.unlink(list.getHead(), 2).value);
		assertEquals("de", str(list));
		assertNull(list.unlink(list.getHead(), 2));
		assertEquals("", str(list));
	}

	/** Insertions of expand, compressRepeatingBlocks (null = append) and the branch split. */
	@Test
	public void insertionsKeepHeadAndTail() {
		NodeLinkedList<String> list = listOf("c");
		Node<String> c = list.getHead();
		Node<String> a = list.addBefore(c, "a");
		Node<String> e = list.addBefore(null, "e");
		list.addAfter(a, "b");
		list.addAfter(c, "d");
		Node<String> f = list.addAfter(e, "f");
		assertEquals("abcdef", str(list));
		assertSame(a, list.getHead());
		assertSame(f, list.getTail());
	}

	/** compressRepeatingSequences addresses the list by trace positions from firstIndex. */
	@Test
	public void getNodeAtAppliesTheIndexOffset() {
		NodeLinkedList<String> list = listOf("abc");
		list.setIndexOffset(-5);
		assertSame(list.getHead(), list.getNodeAt(5));
		assertEquals("c", list.getNodeAt(7).value);
		assertEquals(3, list.size());
	}
}
