package monitor.misc;

import java.util.Vector;

/**
 * {@link Vector} indexed with an offset: logical index i is element i + indexOffset. With the
 * offset -first, elementAt(first) is the first element, and size() is the logical end
 * (element count - indexOffset), so loops from first to size() visit every element.
 */
public class OffsetVector<E> extends Vector<E> {

  private int indexOffset;

  public OffsetVector(int indexOffset, int initialCapacity) {
    super(initialCapacity);
    this.indexOffset = indexOffset;
  }

  public int getIndexOffset() {
    return indexOffset;
  }

  public void setIndexOffset(int offset) {
    indexOffset = offset;
  }

  @Override
  public E elementAt(int index) {
    return super.elementAt(index + indexOffset);
  }

  @Override
  public E set(int index, E element) {
    return super.set(index + indexOffset, element);
  }

  @Override
  public int size() {
    return super.size() - indexOffset;
  }
}
