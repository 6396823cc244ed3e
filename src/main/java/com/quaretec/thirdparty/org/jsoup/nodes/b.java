package com.quaretec.thirdparty.org.jsoup.nodes;

import java.util.Iterator;
import java.util.Map;

class b implements Iterator<Map.Entry<String, String>> {
  private Iterator<Attribute> b;

  private Attribute c;

  final a a_2;

  @Override
  public Map.Entry<String, String> next() {
    return a();
  }

  b(a map) {
    this.a_2 = map;
    this.b = map.a.attributes.values().iterator();
  }

  /**
   * This call advances c, skipping non-data attributes. A second call without next skips one
   * entry.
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

  public Map.Entry<String, String> a() {
    // Strips the prefix, so "data-id" gives "id".
    return new Attribute(c.getKey().substring("data-".length()),
        c.getValue());
  }

  @Override
  public void remove() {
    // Removes the attribute last reached by hasNext.
    a_2.a.attributes.remove(c.getKey());
  }
}
