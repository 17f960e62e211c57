package unnamed;

/** The head of a job's list of completion nodes, itself the job's state. */
public final class ParentHandle extends LinkedNode implements PendingState {
   @Override
   public boolean isActive() {
      return true;
   }

   @Override
   public ParentHandle getParentHandle() {
      return this;
   }
}
