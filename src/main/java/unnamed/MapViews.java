package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Set;

/** Index-based access to a CompactArrayMap for its set views and iterators. */
public class MapViews {
   public final CompactArrayMap store;

   public MapViews(CompactArrayMap store) {
      this.store = store;
   }

   /** The key (part 0) or value (part 1) at index. */
   public Object entryAt(int index, int part) {
      return part == 0 ? store.keyAt(index) : store.valueAt(index);
   }

   public void removeAt(int index) {
      store.removeAt(index);
   }

   public static boolean setEquals(Set set, Object other) {
      if (set == other) return true;
      if (!(other instanceof Set)) return false;
      Set that = (Set) other;
      try {
         return set.size() == that.size() && set.containsAll(that);
      } catch (NullPointerException | ClassCastException e) {
         return false;
      }
   }

   /** Removes every key not in keep; true when any was removed. */
   public static boolean retainOnly(CompactArrayMap store, Collection keep) {
      int before = store.count;
      for (int i = store.count - 1; i >= 0; i--) {
         if (!keep.contains(store.keyAt(i))) store.removeAt(i);
      }
      return before != store.count;
   }

   public Object[] toArrayHelper(int part, Object[] array) {
      int n = store.count;
      if (array.length < n) {
         array = (Object[]) Array.newInstance(array.getClass().getComponentType(), n);
      }
      for (int i = 0; i < n; i++) {
         array[i] = entryAt(i, part);
      }
      if (array.length > n) array[n] = null;
      return array;
   }
}
