package unnamed;

/** A job state that is not final yet; a list of completion nodes has a parent handle. */
public interface PendingState {
   boolean isActive();

   ParentHandle getParentHandle();
}
