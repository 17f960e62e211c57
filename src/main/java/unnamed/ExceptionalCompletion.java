/*
 * Carries a failure cause and a handled flag up to ExceptionHolder, plus a _resumed int meant for
 * atomic access through Unsafe. The coroutineScope argument is not stored.
 */
package unnamed;

public final class ExceptionalCompletion extends ExceptionHolder {
   public static final long resumedOffset;
   private volatile int _resumed = 0;

   public ExceptionalCompletion(CoroutineScopeHolder coroutineScope, Throwable cause, boolean handled) {
      super(cause, handled);
   }

   static {
      try {
         // If the offset lookup fails, resumedOffset would have no value, so the error is rethrown
         // and class initialization fails.
         resumedOffset = UnsafeHolder.UNSAFE.objectFieldOffset(ExceptionalCompletion.class.getDeclaredField("_resumed"));
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   // 原样抛出受检异常，无需声明
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as is. The
      // RuntimeException return type only lets callers write "throw rethrow(e)" to satisfy
      // definite assignment.
      throw (T) thrown;
   }
}
