package unnamed;

import java.lang.reflect.Method;

/**
 * A reference to a no-argument method of a receiver, called as a Thunk. The arity, signature and
 * flags describe the reference; invoke calls the named method on the receiver.
 */
public final class FunctionReferenceAdapter implements Thunk {
   private final Object receiver;
   private final Class<?> owner;
   private final String name;

   public FunctionReferenceAdapter(int arity, Object receiver, Class<?> owner, String name, String signature,
                                   int flags, int extra) {
      this.receiver = receiver;
      this.owner = owner;
      this.name = name;
   }

   @Override
   public void invoke() {
      try {
         Method m = owner.getMethod(name);
         m.invoke(receiver);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(name, e);
      }
   }
}
