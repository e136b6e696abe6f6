package app.support;

import java.util.List;

public class Checks {
  /**
   * Throws IndexOutOfBoundsException, naming the element, when index is not a position of list.
   */
  public static void checkIndex(String name, int index, List list) {
    // Valid indexes run from 0 to size - 1, so an empty list rejects every index.
    if (index < 0 || index >= list.size()) {
      throw new IndexOutOfBoundsException(name + " index " + index + " out of range for size " + list.size());
    }
  }
}
