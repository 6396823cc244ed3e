package com.torlatra.atorrent.utils;

/**
 * Holds initialValue until the supplier first succeeds. That result, even null, is then cached for
 * getValue.
 */
public class LazyValue
{
  ValueSupplier supplier;
  Object value;
  boolean loaded = false;

  public LazyValue(ValueSupplier supplier, Object initialValue) {
    this.supplier = supplier;
    this.value = initialValue;
  }

  public Object getValue() {
    if (!this.loaded) {
      load();
    }
    return this.value;
  }

  // On failure the previous value is kept and loading is retried on the next access.
  public void load() {
    try {
      this.value = this.supplier.get();
      this.loaded = true;
    } catch (Exception ex) {
    }
  }
}
