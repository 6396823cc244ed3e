package com.torlatra.atorrent.utils;

/**
 * Time since construction; toString gives it as "N ms".
 */
public class Stopwatch
{
  private final long start = System.currentTimeMillis();

  public String toString()
  {
    return (System.currentTimeMillis() - start) + " ms";
  }
}
