package unnamed;

import java.util.AbstractMap;

/** Iterates the entries of a MapViews map as key-value pairs. */
public final class MapEntryIterator extends MapElementIterator {

   public MapEntryIterator(MapViews map) {
      super(map, 0);
   }

   @Override
   public Object next() {
      Object key = super.next();
      return new AbstractMap.SimpleImmutableEntry(key, map.entryAt(index, 1));
   }
}
