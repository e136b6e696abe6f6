package app.internal.billing;

import java.util.Collections;
import java.util.List;

/** Lists that do not change. */
public final class FixedArrayList {
  /**
   * Collections.emptyList is immutable, so add or set throws UnsupportedOperationException.
   */
  public static final List EMPTY = Collections.emptyList();
}
