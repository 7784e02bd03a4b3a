package monitor.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import monitor.misc.RenderLineList.Node;

import org.junit.Test;

/**
 * The line list operations of the disassembly view (DisassemblyView, CodeView).
 */
public class RenderLineListTest {

	private static RenderLineList.Node<String> node(String s) {
		return new RenderLineList.Node<String>(s);
	}

	/**
	 * Returns the lines head to tail, after checking that the back links agree.
	 */
	private static String str(RenderLineList<String> list) {
		StringBuilder fwd = new StringBuilder(), back = new StringBuilder();
		for (Node<String> n = list.getHead(); n != null; n = n.getNext())
			fwd.append(n.getLineRenderer()).append(' ');
		for (Node<String> n = list.getTail(); n != null; n = n.getPrev())
			back.insert(0, n.getLineRenderer() + " ");
		assertEquals(fwd.toString(), back.toString());
		return fwd.toString().trim();
	}

	/** addLinesToHead: instructions go in address order above the old lines, labels above each. */
	@Test
	public void headInsertionKeepsAddressOrderWithLinesAbove() {
		RenderLineList<String> list = new RenderLineList<String>();
		list.addToTail(node("old"));
		Node<String> i1 = node("i1"), i2 = node("i2");
		list.addAfter(null, i1);
		list.addBefore(i1, node("label1"));
		list.addAfter(i1, i2);
		list.addBefore(i2, node("src2"));
		assertEquals("label1 i1 src2 i2 old", str(list));
	}

	/** Scrolling counts the lines above and below the top line; no top line counts 0. */
	@Test
	public void countsFromHeadAndTail() {
		RenderLineList<String> list = new RenderLineList<String>();
		for (String s : new String[] { "a", "b", "c", "d" })
			list.addToTail(node(s));
		Node<String> c = list.getTail().getPrev();
		assertEquals(1, list.countFromHead(list.getHead()));
		assertEquals(3, list.countFromHead(c));
		assertEquals(2, list.countFromTail(c));
		assertEquals(0, list.countFromTail(null));
	}

	/** trimLineList cuts before and after the kept nodes, which become head and tail. */
	@Test
	public void removeHeadAndTailNodesKeepTheGivenNode() {
		RenderLineList<String> list = new RenderLineList<String>();
		for (String s : new String[] { "a", "b", "c", "d" })
			list.addToTail(node(s));
		Node<String> b = list.getHead().getNext();
		list.removeHeadNodes(b);
		list.removeTailNodes(b.getNext());
		assertEquals("b c", str(list));
		assertNull(b.getPrev());
		assertEquals(2, list.countFromTail(b));
	}
}
