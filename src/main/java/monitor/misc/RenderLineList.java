package monitor.misc;

/**
 * Doubly linked list of caller-made nodes, used for the lines of the disassembly view.
 */
public class RenderLineList<T> {

  /**
   * One line of a {@link RenderLineList}.
   */
  public static class Node<T> {
    private final T lineRenderer;
    private Node<T> prev, next;

    /**
     * Creates an unlinked node holding lineRenderer.
     */
    public Node(T lineRenderer) {
      this.lineRenderer = lineRenderer;
    }

    public T getLineRenderer() {
      return lineRenderer;
    }

    /**
     * @return the following node, or null at the tail
     */
    public Node<T> getNext() {
      return next;
    }

    /**
     * @return the preceding node, or null at the head
     */
    public Node<T> getPrev() {
      return prev;
    }
  }

  private Node<T> head, tail;

  /**
   * Removes all nodes.
   */
  public void clear() {
    head = tail = null;
  }

  public Node<T> getHead() {
    return head;
  }

  public Node<T> getTail() {
    return tail;
  }

  /**
   * Inserts node after prev, or at the head when prev is null.
   */
  public void addAfter(Node<T> prev, Node<T> node) {
    link(prev, node, prev != null ? prev.next : head);
  }

  /**
   * Inserts node before next.
   */
  public void addBefore(Node<T> next, Node<T> node) {
    link(next.prev, node, next);
  }

  /**
   * Appends node.
   */
  public void addToTail(Node<T> node) {
    link(tail, node, null);
  }

  /**
   * Returns the 1-based position of node counted from the head (head = 1).
   */
  public int countFromHead(Node<T> node) {
    int count = 0;
    for (; node != null; node = node.prev)
      count++;
    return count;
  }

  /**
   * Returns the number of nodes from node to the tail inclusive (tail = 1, null = 0).
   */
  public int countFromTail(Node<T> node) {
    int count = 0;
    for (; node != null; node = node.next)
      count++;
    return count;
  }

  /**
   * Removes every node before node, which becomes the head.
   */
  public void removeHeadNodes(Node<T> node) {
    node.prev = null;
    head = node;
  }

  /**
   * Removes every node after node, which becomes the tail.
   */
  public void removeTailNodes(Node<T> node) {
    node.next = null;
    tail = node;
  }

  /**
   * Links node between prev and next (either may be null at an end).
   */
  private void link(Node<T> prev, Node<T> node, Node<T> next) {
    node.prev = prev;
    node.next = next;
    if (prev != null)
      prev.next = node;
    else
      head = node;
    if (next != null)
      next.prev = node;
    else
      tail = node;
  }
}
