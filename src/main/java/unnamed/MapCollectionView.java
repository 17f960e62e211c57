/*
 * Presents the entries (kind 0) or keys (any other kind) of a MapViews-backed array map as a
 * java.util.Set, reading and writing through the map's CompactArrayMap store. Lookups go through
 * store.indexOf, and reads go through map.entryAt(index, 0 for key or 1 for value), so the view
 * tracks the live map. The entry view allows addAll, clear and queries but rejects single adds,
 * removals and array conversion. The key view allows removals and toArray but rejects adds.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A set view of a map: its entries when {@code kind} is 0, otherwise its keys.
 */
public final class MapCollectionView implements Set {

   /**
    * 0 selects the entry view, and every other value selects the key view.
    */
   public final int kind;
   public final MapViews map;

   public MapCollectionView(MapViews map, int kind) {
      this.kind = kind;
      this.map = map;
   }

   @Override
   public final boolean add(Object object) {
      switch (kind) {
         case 0:
            throw new UnsupportedOperationException();
         default:
            throw new UnsupportedOperationException();
      }
   }

   @Override
   public final boolean addAll(Collection objects) {
      switch (kind) {
         case 0:
            // Each entry is put into the store, and the result compares counts, so an entry whose
            // key already exists updates the value yet returns false; a non-entry element throws
            // ClassCastException.
            CompactArrayMap store = this.map.store;
            int before = store.count;
            Iterator iterator = objects.iterator();

            while (iterator.hasNext()) {
               Map.Entry entry = (Map.Entry) iterator.next();
               store.put(entry.getKey(), entry.getValue());
            }

            if (before != store.count) {
               return true;
            } else {
               return false;
            }
         default:
            throw new UnsupportedOperationException();
      }
   }

   @Override
   public final void clear() {
      // Both kinds empty the whole backing map.
      switch (kind) {
         case 0:
            this.map.store.clear();
            return;
         default:
            this.map.store.clear();
      }
   }

   @Override
   public final boolean contains(Object object) {
      switch (kind) {
         case 0:
            boolean found;
            // Only a Map.Entry can match: its key must be present, and the stored value must be
            // the same object or equal to the entry's value, with two nulls matching.
            if (object instanceof Map.Entry) {
               Map.Entry entry = (Map.Entry) object;
               Object key = entry.getKey();
               int index = this.map.store.indexOf(key);
               if (index >= 0) {
                  Object mapped = this.map.entryAt(index, 1);
                  Object value = entry.getValue();
                  if (mapped == value) {
                     found = true;
                  } else if (mapped != null && mapped.equals(value)) {
                     found = true;
                  } else {
                     found = false;
                  }
               } else {
                  found = false;
               }
            } else {
               found = false;
            }

            return found;
         default:
            // The key view answers from the store's key index alone.
            if (this.map.store.indexOf(object) >= 0) {
               return true;
            } else {
               return false;
            }
      }
   }

   @Override
   public final boolean containsAll(Collection objects) {
      switch (kind) {
         case 0: {
            // Stops at the first missing element, so an empty collection gives true.
            Iterator iterator = objects.iterator();
            while (iterator.hasNext()) {
               if (!this.contains(iterator.next())) {
                  return false;
               }
            }
            return true;
         }
         default: {
            CompactArrayMap store = this.map.store;
            Iterator iterator = objects.iterator();
            while (iterator.hasNext()) {
               if (!store.containsKey(iterator.next())) {
                  return false;
               }
            }
            return true;
         }
      }
   }

   @Override
   public final boolean equals(Object obj) {
      switch (kind) {
         case 0:
            // Both kinds compare as sets through MapViews.setEquals.
            return MapViews.setEquals(this, obj);
         default:
            return MapViews.setEquals(this, obj);
      }
   }

   @Override
   public final int hashCode() {
      switch (kind) {
         case 0: {
            // Sums key hash XOR value hash for each entry, with null as 0, which follows the
            // Map.Entry and Set hash rules so equal entry sets from other maps hash alike.
            int result = 0;
            for (int i = this.map.store.count - 1; i >= 0; i--) {
               Object key = this.map.entryAt(i, 0);
               Object value = this.map.entryAt(i, 1);
               result += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
            }
            return result;
         }
         default: {
            // The key view hash is the sum of the key hashes, with null as 0, as the Set contract
            // requires.
            int result = 0;
            for (int i = this.map.store.count - 1; i >= 0; i--) {
               Object key = this.map.entryAt(i, 0);
               result += key == null ? 0 : key.hashCode();
            }
            return result;
         }
      }
   }

   @Override
   public final boolean isEmpty() {
      switch (kind) {
         case 0:
            if (this.map.store.count == 0) {
               return true;
            } else {
               return false;
            }
         default:
            if (this.map.store.count == 0) {
               return true;
            } else {
               return false;
            }
      }
   }

   @Override
   public final Iterator iterator() {
      switch (kind) {
         case 0:
            // The key view uses MapElementIterator with 0, the key position in entryAt.
            return new MapEntryIterator(this.map);
         default:
            return new MapElementIterator(this.map, 0);
      }
   }

   @Override
   public final boolean remove(Object object) {
      switch (kind) {
         case 0:
            throw new UnsupportedOperationException();
         default:
            MapViews views = this.map;
            // Removal goes through map.removeAt at the found index, and an absent key returns
            // false.
            int index = views.store.indexOf(object);
            if (index >= 0) {
               views.removeAt(index);
               return true;
            } else {
               return false;
            }
      }
   }

   @Override
   public final boolean removeAll(Collection objects) {
      switch (kind) {
         case 0:
            throw new UnsupportedOperationException();
         default:
            CompactArrayMap store = this.map.store;
            // As in addAll, the result is whether the count changed, so removing only absent keys
            // returns false.
            int before = store.count;
            Iterator iterator = objects.iterator();

            while (iterator.hasNext()) {
               store.remove(iterator.next());
            }

            if (before != store.count) {
               return true;
            } else {
               return false;
            }
      }
   }

   @Override
   public final boolean retainAll(Collection objects) {
      switch (kind) {
         case 0:
            throw new UnsupportedOperationException();
         default:
            return MapViews.retainOnly(this.map.store, objects);
      }
   }

   @Override
   public final int size() {
      switch (kind) {
         case 0:
            return this.map.store.count;
         default:
            return this.map.store.count;
      }
   }

   @Override
   public final Object[] toArray() {
      switch (kind) {
         case 0:
            throw new UnsupportedOperationException();
         default:
            // Copies the keys into a new array sized to the current count.
            int count = this.map.store.count;
            Object[] result = new Object[count];
            int i = 0;

            while (i < count) {
               result[i] = this.map.entryAt(i, 0);
               i++;
            }

            return result;
      }
   }

   @Override
   public final Object[] toArray(Object[] array) {
      switch (kind) {
         case 0:
            throw new UnsupportedOperationException();
         default:
            return map.toArrayHelper(0, array);
      }
   }
}
