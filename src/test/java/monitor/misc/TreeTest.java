package monitor.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The tree operations the trace render tree (SequenceRenderInfo) relies on.
 */
public class TreeTest {

	/** colorTopLevelNode colours the top-level node itself, then its blocks in order. */
	@Test
	public void depthTraversalVisitsNodeThenSubtreesInOrder() {
		Tree.Node<String> root = new Tree<String>("r").getRootNode();
		Tree.Node<String> a = root.addChild("a");
		a.addChild("1");
		a.addChild("2").addChild("3");
		root.addChild("b");
		final StringBuilder order = new StringBuilder();
		Tree.Visitor<String> visitor = new Tree.Visitor<String>() {
			public void visit(Tree.Node<String> node) {
				order.append(node.value);
			}
		};
		root.depthTraversal(visitor);
		a.depthTraversal(visitor);
		assertEquals("ra123b" + "a123", order.toString());
	}
}
