/*
 * Shared fields for a lock-guarded state holder: two flags, a lock object, a waiter list, and two
 * volatile slots.
 */
package unnamed;

public abstract class LockFreeState {
   public static final Object EMPTY = new Object();
   public boolean completed;
   public boolean started;
   public final Object lock = new Object();
   public final WaiterList waiters = new WaiterList();
   public volatile Object state;
   /**
    * The chained assignment stores EMPTY into state and then into result, so both start at the
    * same sentinel, which is compared by identity.
    */
   public volatile Object result = state = LockFreeState.EMPTY;
}
