package unnamed;

/** A job whose state is swapped by compare-and-swap: empty, a node or node list, or final. */
public class JobImpl {
   public static final long stateOffset = UnsafeHolder.offset(JobImpl.class, "state");

   protected volatile Object state = AppUtils.EMPTY;

   public final Object getStateRoot() {
      return state;
   }
}
