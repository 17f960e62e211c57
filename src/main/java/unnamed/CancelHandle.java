package unnamed;

/** A registration that can be undone. */
public interface CancelHandle {
   void cancel();
}
