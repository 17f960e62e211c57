/*
 * Backs the list with an ArrayList; add and remove recompute the public size field from the items
 * and bump modCount, so AbstractList's iterators notice changes made while they run.
 */
package unnamed;

import java.util.AbstractList;
import java.util.ArrayList;

/** The dispatcher's callbacks, oldest first; size is kept as a field for the dispatcher. */
public final class CallbackDeque extends AbstractList<BackCallback> {
   private final ArrayList<BackCallback> items = new ArrayList<>();
   public int size;

   @Override
   public BackCallback get(int index) {
      return items.get(index);
   }

   @Override
   public int size() {
      return size;
   }

   @Override
   public void add(int index, BackCallback callback) {
      items.add(index, callback);
      // AbstractList.add(E) appends by calling this method with size(), so appending relies on
      // size matching the item count.
      size = items.size();
      modCount++;
   }

   @Override
   public BackCallback remove(int index) {
      BackCallback removed = items.remove(index);
      size = items.size();
      modCount++;
      return removed;
   }
}
