package com.quaretec.thirdparty.org.jsoup.nodes;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

class c extends AbstractSet<Map.Entry<String, String>> {
  final a a;

  c(a map) {
    this.a = map;
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return new b(a);
  }

  /**
   * Counts by walking every attribute on each call. This relies on hasNext advancing the iterator.
   */
  @Override
  public int size() {
    int size = 0;
    b iter = new b(a);
    while (iter.hasNext())
      size++;

    return size;
  }
}
