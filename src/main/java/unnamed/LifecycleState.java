package unnamed;

/** Lifecycle states, in order. */
public enum LifecycleState {
   DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
}
