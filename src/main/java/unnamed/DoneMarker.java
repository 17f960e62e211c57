package unnamed;

/** The empty job state: active, with no completion node. */
public final class DoneMarker implements PendingState {
   @Override
   public boolean isActive() {
      return true;
   }

   @Override
   public ParentHandle getParentHandle() {
      return null;
   }

   @Override
   public String toString() {
      return "Empty";
   }
}
