/*
 * Value object naming an encoding. Construction rejects a null name, and equality and hash code
 * depend only on the name, so instances with equal names behave as the same key in sets and maps.
 */
package app.encoding;

import app.util.Strings;

import java.util.Objects;

public final class Encoding {
  public final String name;

  public Encoding(String name) {
    this.name = Objects.requireNonNull(name, "name is null");
  }

  @Override
  public boolean equals(final Object object) {

    if (this == object) {
      return true;
    }

    if (!(object instanceof Encoding)) {
      return false;
    }

    return name.equals(((Encoding) object).name);
  }

  @Override
  public int hashCode() {
    return 1000003 ^ name.hashCode();
  }

  @Override
  public String toString() {
    return Strings.appendTwo(Strings.newBuilder("Encoding{name=\""), name, "\"}");
  }
}
