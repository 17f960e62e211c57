/*
 * Serves as the back-invoked or back-cancelled thunk of BackPressedDispatcher, with kind choosing
 * the branch.
 */
package unnamed;

/** Back invoked (kinds 0 and 2) runs onBackPressed; cancelled (kind 1) tells the current callback. */
public final class BackCallbackWrapperApi34 implements Thunk {
   private final BackPressedDispatcher dispatcher;
   private final int kind;

   public BackCallbackWrapperApi34(BackPressedDispatcher dispatcher, int kind) {
      this.dispatcher = dispatcher;
      this.kind = kind;
   }

   @Override
   public void invoke() {
      if (kind != 1) {
         dispatcher.onBackPressed();
         return;
      }
      // The current callback is read and cleared before it is told, so the dispatcher no longer
      // points at it when handleOnBackCancelled runs.
      BackCallback current = dispatcher.currentCallback;
      dispatcher.currentCallback = null;
      if (current != null) current.handleOnBackCancelled();
   }
}
