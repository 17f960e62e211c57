/*
 * Wraps the API 33 predictive-back calls: createCallback turns a Thunk into an
 * OnBackInvokedCallback through a method reference, and the other two methods register that
 * callback at a priority on a dispatcher or take it off again. Unregistering needs the same
 * callback object that was registered, so callers keep what createCallback returns.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** API 33 back-invoked callbacks. */
public final class Api33Helper {
   public static final Api33Helper INSTANCE = new Api33Helper();

   public OnBackInvokedCallback createCallback(Thunk onBackInvoked) {
      return onBackInvoked::invoke;
   }

   public void registerCallback(OnBackInvokedDispatcher dispatcher, int priority, OnBackInvokedCallback callback) {
      dispatcher.registerOnBackInvokedCallback(priority, callback);
   }

   public void unregisterCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
      dispatcher.unregisterOnBackInvokedCallback(callback);
   }
}
