/*
 * Callback with a single onDone method that takes no arguments and returns nothing.
 */
package com.torlatra.atorrent.utils;

public abstract interface DoneCallback
{
  public abstract void onDone();
}
