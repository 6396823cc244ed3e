/*
 * Map view of the data- attributes inside an Attributes object. The constructor creates the
 * backing LinkedHashMap when it is null, so put and the iterators always have a map to use. put
 * goes through a(), and entrySet returns a new DatasetEntrySet on every call.
 */
package com.quaretec.thirdparty.org.jsoup.nodes;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Set;

class Dataset extends AbstractMap<String, String> {
  final Attributes attributes;

  @Override
  public String put(String key, String value) {
    return a(key, value);
  }

  Dataset(Attributes attributes) {
    this.attributes = attributes;
    if (attributes.attributes == null) {
      attributes.attributes = new LinkedHashMap<String, Attribute>(2);
    }
  }

  @Override
  public Set<Entry<String, String>> entrySet() {
    return new DatasetEntrySet(this);
  }

  /**
   * Stores the value under the prefixed key from Attributes.dataKey. Any existing attribute is
   * replaced by a new Attribute. The return value is the old value, or null if the key was absent.
   */
  public String a(String key, String value) {
    String dataKey = Attributes.dataKey(key);
    String oldValue = attributes.hasKey(dataKey) ? attributes.attributes.get(dataKey).getValue()
        : null;
    Attribute attr = new Attribute(dataKey, value);
    attributes.attributes.put(dataKey, attr);
    return oldValue;
  }
}
