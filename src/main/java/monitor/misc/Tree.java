package monitor.misc;

/**
 * Rooted tree whose nodes keep their children in order in a {@link NodeLinkedList}.
 */
public class Tree<T> {

  /**
   * One node of a {@link Tree}.
   */
  public static class Node<T> {
    public final T value;
    private final NodeLinkedList<Node<T>> childList = new NodeLinkedList<Node<T>>();

    Node(T value) {
      this.value = value;
    }

    /**
     * Returns the live child list (never null; empty for a leaf).
     */
    public NodeLinkedList<Node<T>> getChildList() {
      return childList;
    }

    public boolean isLeaf() {
      return childList.size() == 0;
    }

    /**
     * Appends a new child holding value as the last child and returns it.
     */
    public Node<T> addChild(T value) {
      return childList.addToTail(new Node<T>(value)).value;
    }

    /**
     * Visits this node, then each child's subtree in child order (depth first, pre-order).
     */
    public void depthTraversal(Visitor<T> visitor) {
      visitor.visit(this);
      for (NodeLinkedList.Node<Node<T>> child = childList.getHead(); child != null; child = child.getNext())
        child.value.depthTraversal(visitor);
    }
  }

  /**
   * Callback for {@link Node#depthTraversal(Visitor)}.
   */
  public interface Visitor<T> {
    void visit(Node<T> node);
  }

  private final Node<T> root;

  /**
   * Creates a tree whose root holds rootValue.
   */
  public Tree(T rootValue) {
    root = new Node<T>(rootValue);
  }

  public Node<T> getRootNode() {
    return root;
  }
}
