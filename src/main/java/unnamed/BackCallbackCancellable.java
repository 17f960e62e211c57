/*
 * Undoes one callback registration. It removes the callback from the dispatcher's stack, ends a
 * back gesture this callback was handling, and detaches this handle.
 */
package unnamed;

/**
 * Cancellable handle of a registered back-press callback: cancelling removes the callback from its
 * dispatcher.
 */
public final class BackCallbackCancellable implements CancelHandle {

   public final BackPressedDispatcher dispatcher;
   public final BackCallback callback;

   public BackCallbackCancellable(BackPressedDispatcher dispatcher, BackCallback callback) {
      this.dispatcher = dispatcher;
      this.callback = callback;
   }

   @Override
   public final void cancel() {
      dispatcher.callbackStack.remove(callback);
      // Only the dispatcher's current callback is told of the cancel, and afterwards the
      // dispatcher holds no current callback.
      if (ObjectUtils.areEqual(dispatcher.currentCallback, callback)) {
         callback.handleOnBackCancelled();
         dispatcher.currentCallback = null;
      }

      callback.removeCancellable(this);
      // The enabled-changed hook is invoked one final time and then set to null, so it is not
      // called again through this callback.
      Thunk enabledChangedCallback = callback.getEnabledChangedCallback();
      if (enabledChangedCallback != null) {
         enabledChangedCallback.invoke();
      }

      callback.setEnabledChangedCallback(null);
   }
}
