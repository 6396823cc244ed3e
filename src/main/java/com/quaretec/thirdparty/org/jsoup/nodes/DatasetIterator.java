/*
 * Iterates the data attributes of a Dataset's backing map. hasNext skips non-data attributes and
 * keeps the next data attribute in c. next and remove then act on c.
 */
package com.quaretec.thirdparty.org.jsoup.nodes;

import java.util.Iterator;
import java.util.Map;

class DatasetIterator implements Iterator<Map.Entry<String, String>> {
  private Iterator<Attribute> b;

  private Attribute c;

  final Dataset map;

  @Override
  public Map.Entry<String, String> next() {
    return a();
  }

  DatasetIterator(Dataset map) {
    this.map = map;
    this.b = map.attributes.attributes.values().iterator();
  }

  /**
   * Each call moves the underlying iterator forward. So hasNext must be called exactly once before
   * each next: a second call skips an attribute, and next without it returns c again.
   */
  @Override
  public boolean hasNext() {
    do {
      if (!b.hasNext())
        return false;
      c = b.next();
    } while (!c.isDataAttribute());

    return true;
  }

  /**
   * Strips the "data-" prefix from the key. For example, "data-id" with value "7" becomes the
   * entry ("id", "7").
   */
  public Map.Entry<String, String> a() {
    return new Attribute(c.getKey().substring("data-".length()),
        c.getValue());
  }

  @Override
  public void remove() {
    // Removes c by its key, directly from the backing map.
    map.attributes.attributes.remove(c.getKey());
  }
}
