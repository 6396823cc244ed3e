/*
 * Contract with transform, which takes a byte array and returns an int, and getOutput, which
 * returns bytes.
 */
package com.torlatra.atorrent.utils;

public abstract interface BufferTransformer
{
  public abstract int transform(byte[] data);

  public abstract byte[] getOutput();
}
