package com.cytelor.marmalade;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Weak references bag
 */
final class WeakBag<T> implements Iterable<T> {
  /**
   * Holds only weak references, so the bag never keeps a value alive; cleared entries stay in the
   * list until iteration or remove() reaches them.
   */
  private final ArrayList<WeakReference<T>> values = new ArrayList<WeakReference<T>>();

  /**
   * Add a value to the weak bag
   *
   * @param value Value to add
   */
  public void add(T value) {
    // Null is skipped because a cleared reference also returns null, so a stored null could not be
    // told apart from a collected value.
    if (value == null) {
      return;
    }
    values.add(new WeakReference<T>(value));
  }

  /**
   * Remove a value from the weak bag
   *
   * @param value Value to remove
   * @return true if the value was removed
   */
  public boolean remove(T value) {
    // Searching from the end removes the most recently added entry when the same value was added
    // more than once.
    for (int i = values.size() - 1; i >= 0; --i) {
      final T weakValue = values.get(i).get();
      // Matches by identity, not equals().
      if (weakValue == value) {
        values.remove(i);
        return true;
      }
    }

    return false;
  }

  @Override
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      private int index = -1;
      // Holds the value found by hasNext() strongly, so it cannot be collected before next()
      // returns it, and repeated hasNext() calls do not skip it.
      private T valueAtIndex = null;

      @Override
      public boolean hasNext() {
        if (valueAtIndex != null) {
          return true;
        }

        // Cleared references are dropped; the next entry shifts into slot i
        int i = index + 1;
        while (i < values.size()) {
          final T value = values.get(i).get();
          if (value != null) {
            index = i;
            valueAtIndex = value;
            return true;
          }
          values.remove(i);
        }

        return false;
      }

      @Override
      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        final T value = valueAtIndex;
        valueAtIndex = null;
        return value;
      }
    };
  }
}
