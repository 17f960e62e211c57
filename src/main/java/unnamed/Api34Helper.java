/*
 * Builds an API 34 OnBackAnimationCallback whose four methods each forward to the matching
 * consumer or thunk, so a caller can follow a back gesture as it starts, progresses, and then is
 * invoked or cancelled. None of the four handlers is checked for null, so each must be given, or
 * the matching event throws a NullPointerException.
 */
package unnamed;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import java.util.function.Consumer;

/** API 34 back callbacks that also see the gesture's start and progress. */
public final class Api34Helper {
   public static final Api34Helper INSTANCE = new Api34Helper();

   public OnBackAnimationCallback createCallback(Consumer<BackEvent> onBackStarted, Consumer<BackEvent> onBackProgressed,
                                                 Thunk onBackInvoked, Thunk onBackCancelled) {
      return new OnBackAnimationCallback() {
         @Override
         public void onBackStarted(BackEvent backEvent) {
            onBackStarted.accept(backEvent);
         }

         @Override
         public void onBackProgressed(BackEvent backEvent) {
            onBackProgressed.accept(backEvent);
         }

         @Override
         public void onBackInvoked() {
            onBackInvoked.invoke();
         }

         @Override
         public void onBackCancelled() {
            onBackCancelled.invoke();
         }
      };
   }
}
