/*
 * Walks a DescendableLinkedList backwards, starting at the given index. hasNext and next map onto
 * hasPrevious and previous of a list iterator. remove deletes the element that was returned last.
 */
package com.quaretec.thirdparty.org.jsoup.helper;

import java.util.Iterator;
import java.util.ListIterator;

class DescendingIterator<T> implements Iterator<T> {
  final DescendableLinkedList a;

  private final ListIterator<T> b;

  DescendingIterator(DescendableLinkedList list, int index) {
    this.a = list;
    this.b = list.listIterator(index);
  }

  @Override
  public boolean hasNext() {
    return b.hasPrevious();
  }

  @Override
  public T next() {
    return b.previous();
  }

  @Override
  public void remove() {
    b.remove();
  }
}
