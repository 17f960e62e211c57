/*
 * A three-entry int table built once when the class loads, with only the first entry set to 1 and
 * the others left 0.
 */
package unnamed;

public abstract class StateMasks {
   public static final int[] masks;

   static {
      int[] copy = new int[3];
      System.arraycopy(Constants.BASE_MASKS, 0, copy, 0, 3);
      int[] result = new int[copy.length];
      try {
         result[0] = 1;
      } catch (NoSuchFieldError ignored) {
      }
      masks = result;
   }
}
