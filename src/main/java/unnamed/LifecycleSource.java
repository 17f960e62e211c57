package unnamed;

/** A lifecycle that tells its observers of each state change. */
public interface LifecycleSource {
   void addObserver(LifecycleCancellable observer);

   void removeObserver(LifecycleCancellable observer);
}
