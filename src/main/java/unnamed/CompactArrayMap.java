/*
 * Lookups scan the keys linearly with ObjectUtils.areEqual, so get, put and remove cost time in
 * proportion to count. Both arrays start with 4 slots and double together when full.
 */
package unnamed;

import java.util.Arrays;

/** A small map kept as parallel key and value arrays in insertion order, found by index. */
public class CompactArrayMap {
   public int count;
   private Object[] keys = new Object[4];
   private Object[] values = new Object[4];

   public int indexOf(Object key) {
      for (int i = 0; i < count; i++) {
         if (ObjectUtils.areEqual(keys[i], key)) return i;
      }
      return -1;
   }

   public boolean containsKey(Object key) {
      return indexOf(key) >= 0;
   }

   public Object keyAt(int index) {
      return keys[index];
   }

   public Object valueAt(int index) {
      return values[index];
   }

   /**
    * An existing key keeps its position and takes the new value; the old value is returned, and
    * null is returned for a new key.
    */
   public Object put(Object key, Object value) {
      int index = indexOf(key);
      if (index >= 0) {
         Object old = values[index];
         values[index] = value;
         return old;
      }
      // Growth happens only when every slot is used: the fifth key grows both arrays from 4 to 8
      // slots, and the ninth grows them to 16.
      if (count == keys.length) {
         keys = Arrays.copyOf(keys, count * 2);
         values = Arrays.copyOf(values, count * 2);
      }
      keys[count] = key;
      values[count] = value;
      count++;
      return null;
   }

   public Object remove(Object key) {
      int index = indexOf(key);
      return index >= 0 ? removeAt(index) : null;
   }

   public Object removeAt(int index) {
      Object old = values[index];
      // Shifts the later entries down by one to keep insertion order, then nulls the freed last
      // slot; removing index 1 of 3 moves the entry at index 2 to index 1.
      System.arraycopy(keys, index + 1, keys, index, count - index - 1);
      System.arraycopy(values, index + 1, values, index, count - index - 1);
      count--;
      keys[count] = null;
      values[count] = null;
      return old;
   }

   public void clear() {
      // Clearing nulls every slot but keeps the grown arrays, so the capacity stays.
      Arrays.fill(keys, null);
      Arrays.fill(values, null);
      count = 0;
   }
}
