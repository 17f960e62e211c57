/*
 * trySend queues an element until close, after which it returns a Failure holding the close cause,
 * or an IllegalStateException when the cause was null. close does its bookkeeping once under the
 * lock, then settles the close-handler slot without the lock: an empty slot becomes
 * CLOSE_HANDLER_CLOSED, while a slot holding a handler becomes CLOSE_HANDLER_INVOKED and that
 * handler is called with the cause.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

/** An unbounded channel: elements queue until it is closed; cancelling drops them. */
public final class ChannelBuffer {
   /**
    * Unsafe field offset of closeHandler, used by the compare-and-swap loop in close.
    */
   public static final long CLOSE_HANDLER_OFFSET = UnsafeHolder.offset(ChannelBuffer.class, "closeHandler");

   public final ConcurrentLinkedQueue<Object> elements = new ConcurrentLinkedQueue<>();
   private volatile Object closeHandler;
   private boolean closed;
   private Throwable closeCause;

   public synchronized Object trySend(Object element) {
      if (closed) {
         return new Failure(closeCause != null ? closeCause : new IllegalStateException("Channel was closed"));
      }
      elements.add(element);
      return element;
   }

   /** Closes once; the registered handler, if any, then runs with the cause. */
   public boolean close(Throwable cause, boolean cancel) {
      synchronized (this) {
         if (closed) {
            return false;
         }
         closed = true;
         closeCause = cause;
         if (cancel) {
            elements.clear();
         }
      }
      // A failed swap means the slot changed after it was read, so the loop reads it again; only
      // the swap that succeeds decides whether a handler is called.
      while (true) {
         Object handler = closeHandler;
         if (handler == null) {
            if (UnsafeHolder.UNSAFE.compareAndSwapObject(this, CLOSE_HANDLER_OFFSET, null, ChannelSymbols.CLOSE_HANDLER_CLOSED)) {
               return true;
            }
         } else if (UnsafeHolder.UNSAFE.compareAndSwapObject(this, CLOSE_HANDLER_OFFSET, handler, ChannelSymbols.CLOSE_HANDLER_INVOKED)) {
            ((CloseHandler) handler).invoke(cause);
            return true;
         }
      }
   }

   public synchronized Throwable closeCause() {
      return closeCause;
   }
}
