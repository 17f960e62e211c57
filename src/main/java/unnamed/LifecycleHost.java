package unnamed;

/** Something with a lifecycle, such as an activity. */
public interface LifecycleHost {
   LifecycleSource getLifecycle();
}
