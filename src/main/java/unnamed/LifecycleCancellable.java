/*
 * From construction on, observes the lifecycle and moves the callback with it. At STARTED or
 * above, it pushes the callback onto the dispatcher's stack and keeps a BackCallbackCancellable in
 * current. Below STARTED, it cancels that handle and drops it. At DESTROYED, it cancels itself and
 * stops observing.
 */
package unnamed;

/**
 * Ties a callback to its owner's lifecycle: started, the callback joins the dispatcher's stack;
 * stopped, it leaves it; destroyed, the tie ends.
 */
public final class LifecycleCancellable implements CancelHandle {
   private final BackPressedDispatcher dispatcher;
   private final LifecycleSource lifecycle;
   private final BackCallback callback;
   private CancelHandle current;

   public LifecycleCancellable(BackPressedDispatcher dispatcher, LifecycleSource lifecycle, BackCallback callback) {
      this.dispatcher = dispatcher;
      this.lifecycle = lifecycle;
      this.callback = callback;
      lifecycle.addObserver(this);
   }

   public void onStateChanged(LifecycleState state) {
      if (state == LifecycleState.DESTROYED) {
         cancel();
      } else if (state.compareTo(LifecycleState.STARTED) >= 0) {
         if (current == null) {
            dispatcher.callbackStack.add(callback);
            current = new BackCallbackCancellable(dispatcher, callback);
            callback.addCancellable(current);
            // Enabled callbacks are recomputed after the push so that the dispatcher accounts for
            // the newly added callback.
            dispatcher.updateEnabledCallbacks();
         }
      } else if (current != null) {
         current.cancel();
         current = null;
      }
   }

   @Override
   public void cancel() {
      lifecycle.removeObserver(this);
      callback.removeCancellable(this);
      if (current != null) {
         current.cancel();
         current = null;
      }
   }
}
