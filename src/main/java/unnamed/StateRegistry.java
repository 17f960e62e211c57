/*
 * Lets its owner push LifecycleState changes to registered observers, beginning at INITIALIZED.
 */
package unnamed;

import java.util.ArrayList;

/** A lifecycle whose state is set by its owner. */
public class StateRegistry implements LifecycleSource {
   public LifecycleState state = LifecycleState.INITIALIZED;
   private final ArrayList<LifecycleCancellable> observers = new ArrayList<>();

   @Override
   public void addObserver(LifecycleCancellable observer) {
      // Duplicates are kept, so an observer added twice is notified twice, and remove takes away
      // only one copy.
      observers.add(observer);
      // A new observer gets the current state at once, without waiting for the next setState.
      observer.onStateChanged(state);
   }

   @Override
   public void removeObserver(LifecycleCancellable observer) {
      observers.remove(observer);
   }

   public void setState(LifecycleState state) {
      this.state = state;
      // Loops over a copy, so an observer that adds or removes observers during its callback
      // causes no ConcurrentModificationException.
      for (LifecycleCancellable observer : new ArrayList<>(observers)) {
         observer.onStateChanged(state);
      }
   }
}
