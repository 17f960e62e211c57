package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** The JVM's sun.misc.Unsafe, found by reflection, for compare-and-swap on volatile fields. */
public final class UnsafeHolder {
   public static final Unsafe UNSAFE;

   static {
      try {
         Field field = Unsafe.class.getDeclaredField("theUnsafe");
         field.setAccessible(true);
         UNSAFE = (Unsafe) field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   /** Offset of a declared field, for the Unsafe calls. */
   public static long offset(Class<?> type, String name) {
      try {
         return UNSAFE.objectFieldOffset(type.getDeclaredField(name));
      } catch (NoSuchFieldException e) {
         throw new ExceptionInInitializerError(e);
      }
   }
}
