package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/** A back-press handler registered with BackPressedDispatcher; only enabled ones handle presses. */
public abstract class BackCallback {
   private final boolean enabled;
   private final CopyOnWriteArrayList<CancelHandle> cancellables = new CopyOnWriteArrayList<>();
   private Thunk enabledChangedCallback;

   protected BackCallback(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return enabled;
   }

   public abstract void handleOnBackPressed();

   /** A back gesture this callback was handling ended without a press. */
   public void handleOnBackCancelled() {
   }

   public final void addCancellable(CancelHandle cancellable) {
      cancellables.add(cancellable);
   }

   public final void removeCancellable(CancelHandle cancellable) {
      cancellables.remove(cancellable);
   }

   public final Thunk getEnabledChangedCallback() {
      return enabledChangedCallback;
   }

   public final void setEnabledChangedCallback(Thunk callback) {
      enabledChangedCallback = callback;
   }
}
