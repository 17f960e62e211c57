/*
 * Routes a back press to the most recently added enabled callback, or runs the fallback action
 * when none is enabled. addCallback ties a callback to its owner's lifecycle and makes it report
 * enabled changes to updateEnabledCallbacks. That method tracks whether any callback is enabled
 * and, on API 33+, registers or unregisters the platform callback only when that answer flips. The
 * platform part needs the dispatcher field to be set; while it is null, updateBackDispatcher does
 * nothing.
 */
package unnamed;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Iterator;
import java.util.ListIterator;

public final class BackPressedDispatcher {
   /**
    * When set, onBackPressed uses this callback without searching the stack and then clears it, so
    * it serves one press only.
    */
   public BackCallback currentCallback;
   public OnBackInvokedDispatcher dispatcher;
   public OnBackInvokedCallback backCallback;
   /**
    * Tracks whether backCallback is registered with the dispatcher, so register and unregister are
    * never repeated.
    */
   public boolean registered;
   public final FallbackAction fallbackAction;
   public final CallbackDeque callbackStack;
   public boolean enabled;

   public BackPressedDispatcher(final FallbackAction fallbackOnBackPressed) {
      this.fallbackAction = fallbackOnBackPressed;
      this.callbackStack = new CallbackDeque();
      // API 34 hands four handlers to its helper and API 33 hands one. Earlier versions leave
      // backCallback null, which makes updateBackDispatcher skip its work.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.backCallback = Api34Helper.INSTANCE.createCallback(
                    new BackCallbackWrapper(0, this),
                    new BackCallbackWrapper(1, this),
                    new BackCallbackWrapperApi34(this, 0),
                    new BackCallbackWrapperApi34(this, 1)
            );
         } else {
            this.backCallback = Api33Helper.INSTANCE.createCallback(
                    new BackCallbackWrapperApi34(this, 2));
         }
      }
   }

   public final void addCallback(LifecycleHost owner, BackCallback onBackPressedCallback) {
      LifecycleSource lifecycle = owner.getLifecycle();
      // Nothing is attached when the owner is already DESTROYED.
      if (((StateRegistry) lifecycle).state != LifecycleState.DESTROYED) {
         onBackPressedCallback.addCancellable(new LifecycleCancellable(this, lifecycle, onBackPressedCallback));
         // Recomputed at once so the new callback's enabled state counts now. The listener
         // installed next recomputes on every later change.
         this.updateEnabledCallbacks();
         onBackPressedCallback.setEnabledChangedCallback(this::updateEnabledCallbacks);
      }
   }

   public final void onBackPressed() {
      BackCallback callback = this.currentCallback;
      if (callback == null) {
         CallbackDeque stack = this.callbackStack;
         // Walks backwards from the end, so the newest enabled callback wins. With [A enabled, B
         // disabled, C enabled], C handles the press.
         ListIterator<BackCallback> iter = stack.listIterator(stack.size);

         while(true) {
            if (iter.hasPrevious()) {
               BackCallback candidate = iter.previous();
               if (!candidate.isEnabled()) {
                  continue;
               }

               callback = candidate;
               break;
            }

            // Reached only when the iterator runs out, meaning no callback is enabled.
            callback = null;
            break;
         }
      }

      this.currentCallback = null;
      if (callback != null) {
         callback.handleOnBackPressed();
      } else {
         this.fallbackAction.run();
      }
   }

   public final void updateBackDispatcher(boolean isEnabled) {
      OnBackInvokedDispatcher dispatcher = this.dispatcher;
      if (dispatcher != null) {
         OnBackInvokedCallback callback = this.backCallback;
         if (callback != null) {
            Api33Helper api = Api33Helper.INSTANCE;
            if (isEnabled && !this.registered) {
               api.registerCallback(dispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
               this.registered = true;
            } else if (!isEnabled && this.registered) {
               api.unregisterCallback(dispatcher, callback);
               this.registered = false;
            }

         }
      }
   }

   public final void updateEnabledCallbacks() {
      boolean wasEnabled = this.enabled;
      boolean hasEnabled = false;
      CallbackDeque stack = this.callbackStack;
      Iterator<BackCallback> iterator;
      scan: {
         // The loop stops at the first enabled callback. An empty stack leaves hasEnabled false.
         if (stack == null || !stack.isEmpty()) {
            iterator = stack.iterator();

            do {
               if (!iterator.hasNext()) {
                  break scan;
               }
            } while(!iterator.next().isEnabled());

            hasEnabled = true;
         }
      }

      this.enabled = hasEnabled;
      // The platform dispatcher is touched only on a change. For example, enabling a second
      // callback while one is already enabled changes nothing there.
      if (hasEnabled != wasEnabled) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.updateBackDispatcher(hasEnabled);
         }
      }

   }
}
