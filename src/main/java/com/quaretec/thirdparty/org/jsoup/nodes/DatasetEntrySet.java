/*
 * Entry-set view that walks only data attributes, using DatasetIterator.
 */
package com.quaretec.thirdparty.org.jsoup.nodes;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

class DatasetEntrySet extends AbstractSet<Map.Entry<String, String>> {
  final Dataset map;

  DatasetEntrySet(Dataset map) {
    this.map = map;
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return new DatasetIterator(map);
  }

  @Override
  public int size() {
    int size = 0;
    DatasetIterator iter = new DatasetIterator(map);
    // hasNext itself moves to the next data attribute, so calling it in a loop counts them. Each
    // size() call scans every attribute.
    while (iter.hasNext())
      size++;

    return size;
  }
}
