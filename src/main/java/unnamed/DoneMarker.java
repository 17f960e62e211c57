package unnamed;

/** The empty job state: no completion node. */
public final class DoneMarker {
   @Override
   public String toString() {
      return "Empty";
   }
}
