package unnamed;

import android.window.BackEvent;

import java.util.function.Consumer;

/**
 * The gesture start (kind 0) and progress (kind 1) handlers of BackPressedDispatcher. Its callbacks
 * have no gesture handlers, so both only pass; the press is resolved when the back is invoked.
 */
public final class BackCallbackWrapper implements Consumer<BackEvent> {
   public final int kind;
   public final BackPressedDispatcher dispatcher;

   public BackCallbackWrapper(int kind, BackPressedDispatcher dispatcher) {
      this.kind = kind;
      this.dispatcher = dispatcher;
   }

   @Override
   public void accept(BackEvent backEvent) {
   }
}
