/*
 * Produces a value on demand; LazyValue calls get to fill its cached value.
 */
package com.torlatra.atorrent.utils;

public abstract interface ValueSupplier
{
  public abstract Object get();
}
