/*
 * Stateless Component with a shared INSTANCE and no members of its own.
 */
package app.encoding.impl;

import app.encoding.runtime.spi.Component;

public final class DefaultEncoding implements Component {

  public static final DefaultEncoding INSTANCE = new DefaultEncoding();
}
