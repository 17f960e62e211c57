package unnamed;

import java.util.concurrent.CancellationException;

/** A job that runs in a context and is told when it completes or is cancelled. */
public abstract class BaseCoroutine extends JobImpl {
   public final ExecutionContext context;

   /** Jobs here start active, so {@code active} leaves the empty state as it is. */
   public BaseCoroutine(ExecutionContext context, boolean active) {
      this.context = context;
   }

   public abstract void onCancelled(Throwable cause, boolean handled);

   public abstract void onCompleted(Object value);

   public abstract void cancel(CancellationException cause);

   public abstract void cancelInternal(CancellationException cause);

   /** Completes the job with {@code cause}; false if it was already finishing or done. */
   public boolean cancelCoroutine(Throwable cause) {
      Object current = state;
      if (current instanceof FinishingState || current instanceof ExceptionHolder
              || !UnsafeHolder.UNSAFE.compareAndSwapObject(this, stateOffset, current, new FinishingState(cause))) {
         return false;
      }
      boolean handled = cause instanceof CancellationException;
      onCancelled(cause, handled);
      state = new ExceptionHolder(cause, handled);
      return true;
   }

   public String cancellationMessage() {
      return "Job was cancelled";
   }

   public final Object currentState() {
      return state;
   }
}
