/*
 * Builds insertion-ordered maps from NamedValue pairs. Each LinkedHashMap is presized so all pairs
 * fit without rehashing, and no pairs give the shared empty map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapBuilders extends ListBase {

   /**
    * Capacity rule for a 0.75 load factor. Sizes 0–2 get one extra slot, and 10 gives
    * (int)(10/0.75+1) = 14. From 2^30 on the result is Integer.MAX_VALUE, and a negative size
    * comes back unchanged.
    */
   public static int mapCapacity(int expectedSize) {
      if (expectedSize < 0) {
         return expectedSize;
      } else {
         if (expectedSize < 3) {
            return expectedSize + 1;
         } else {
            return expectedSize < 1073741824 ? (int)((float)expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
         }
      }
   }

   public static Map mapOf(NamedValue... pairs) {
      if (pairs.length > 0) {
         Map map = new LinkedHashMap(mapCapacity(pairs.length));
         for (NamedValue pair : pairs) {
            // A repeated key overwrites the earlier value but keeps the position where the key
            // first appeared.
            map.put(pair.first, pair.second);
         }
         return map;
      } else {
         return EmptyMaps.EMPTY;
      }
   }

   public static Map toMapFromPairs(ArrayList pairs) {
      int i = pairs.size();
      if (i != 0) {
         Map map;
         if (i != 1) {
            map = new LinkedHashMap(mapCapacity(pairs.size()));
            for (int index = 0, size = pairs.size(); index < size; index++) {
               NamedValue pair = (NamedValue)pairs.get(index);
               map.put(pair.first, pair.second);
            }

            return map;
         } else {
            NamedValue pair = (NamedValue)pairs.get(0);
            // A single pair becomes an immutable singleton map, so unlike the larger case this
            // result cannot be modified.
            map = Collections.singletonMap(pair.first, pair.second);

            return map;
         }
      } else {
         return EmptyMaps.EMPTY;
      }
   }
}
