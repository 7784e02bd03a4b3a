package monitor.misc;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Interns arrays by content, so arrays with equal elements are shared as one instance.
 */
public class UniqueArrayCollection<T> {

  private final ArrayList<T[]> arrays = new ArrayList<T[]>();

  /**
   * Returns a stored array equal element by element to array (nulls allowed), or stores and
   * returns array itself if there is none.
   */
  public T[] getArray(T[] array) {
    for (T[] stored : arrays)
      if (Arrays.equals(stored, array))
        return stored;
    arrays.add(array);
    return array;
  }
}
