/*
 * Walks a MapViews store by index up to its current count. remove shifts the later entries down,
 * so the index steps back by one to keep the next call on the entry that moved into the removed
 * slot.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates the keys (part 0) or values (part 1) of a MapViews map; remove removes the entry. */
public class MapElementIterator implements Iterator {
   protected final MapViews map;
   private final int part;
   protected int index = -1;
   private boolean canRemove;

   public MapElementIterator(MapViews map, int part) {
      this.map = map;
      this.part = part;
   }

   @Override
   public boolean hasNext() {
      // count is read on every call, so entries removed through the store shorten the walk at
      // once.
      return index + 1 < map.store.count;
   }

   @Override
   public Object next() {
      if (!hasNext()) throw new NoSuchElementException();
      index++;
      canRemove = true;
      return map.entryAt(index, part);
   }

   @Override
   public void remove() {
      // remove is allowed once per next; calling it again without a next, or before the first
      // next, throws IllegalStateException.
      if (!canRemove) throw new IllegalStateException();
      map.removeAt(index);
      index--;
      canRemove = false;
   }
}
