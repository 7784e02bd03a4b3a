package monitor.misc;

/**
 * Doubly linked list that exposes its nodes. Nodes are never copied: moving nodes between lists
 * relinks the same objects, so node references held by callers stay valid across changes. An
 * unlinked node keeps its own links, so a walk holding it can still step on. Positions passed to
 * getNodeAt are shifted by the index offset; size() is the plain node count.
 */
public class NodeLinkedList<T> {

  /**
   * One element of a {@link NodeLinkedList}.
   */
  public static class Node<T> {
    public final T value;
    private Node<T> prev, next;

    Node(T value) {
      this.value = value;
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
  private int size;
  private int indexOffset;

  /**
   * Creates an empty list.
   */
  public NodeLinkedList() {
  }

  /**
   * Adopts the chain first..last, e.g. one just detached with {@link #unlink(Node, Node)}. The
   * links inside the chain are kept and its two ends are cut loose.
   */
  public NodeLinkedList(Node<T> first, Node<T> last) {
    first.prev = null;
    last.next = null;
    head = first;
    tail = last;
    for (Node<T> node = first; node != null; node = node.next)
      size++;
  }

  public int size() {
    return size;
  }

  public Node<T> getHead() {
    return head;
  }

  public Node<T> getTail() {
    return tail;
  }

  /**
   * Sets the offset added to every position passed to {@link #getNodeAt(int)}.
   */
  public void setIndexOffset(int offset) {
    indexOffset = offset;
  }

  /**
   * Returns the node at position index + indexOffset counted from the head (head = 0).
   */
  public Node<T> getNodeAt(int index) {
    Node<T> node = head;
    for (int i = index + indexOffset; i > 0; i--)
      node = node.next;
    return node;
  }

  /**
   * Appends a value and returns its new node.
   */
  public Node<T> addToTail(T value) {
    return link(tail, new Node<T>(value), null);
  }

  /**
   * Moves all nodes of other to the end of this list; other is left empty.
   */
  public void addToTail(NodeLinkedList<T> other) {
    if (other.head == null)
      return;
    if (tail != null) {
      tail.next = other.head;
      other.head.prev = tail;
    } else
      head = other.head;
    tail = other.tail;
    size += other.size;
    other.clear();
  }

  /**
   * Inserts a value after node and returns its new node.
   */
  public Node<T> addAfter(Node<T> node, T value) {
    return link(node, new Node<T>(value), node.next);
  }

  /**
   * Inserts a value before node (at the tail when node is null) and returns its new node.
   */
  public Node<T> addBefore(Node<T> node, T value) {
    if (node == null)
      return addToTail(value);
    return link(node.prev, new Node<T>(value), node);
  }

  /**
   * Removes one node.
   * 
   * @return the node that followed it, or null
   */
  public Node<T> unlink(Node<T> node) {
    Node<T> next = node.next;
    unlink(node, node);
    return next;
  }

  /**
   * Removes the nodes first..last inclusive. The links inside the range are kept.
   */
  public void unlink(Node<T> first, Node<T> last) {
    int count = 1;
    for (Node<T> node = first; node != last; node = node.next)
      count++;
    if (first.prev != null)
      first.prev.next = last.next;
    else
      head = last.next;
    if (last.next != null)
      last.next.prev = first.prev;
    else
      tail = first.prev;
    size -= count;
  }

  /**
   * Removes count nodes starting at first.
   * 
   * @return the node after the last one removed, or null
   */
  public Node<T> unlink(Node<T> first, int count) {
    Node<T> last = first;
    for (int i = 1; i < count; i++)
      last = last.next;
    Node<T> next = last.next;
    unlink(first, last);
    return next;
  }

  /**
   * Removes the last node.
   */
  public void removeTail() {
    unlink(tail);
  }

  /**
   * Removes all nodes.
   */
  public void clear() {
    head = tail = null;
    size = 0;
  }

  /**
   * Links node between prev and next (either may be null at an end) and returns it.
   */
  private Node<T> link(Node<T> prev, Node<T> node, Node<T> next) {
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
    size++;
    return node;
  }
}
