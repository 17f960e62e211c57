package unnamed;

/** A function of no arguments. */
public interface Thunk {
   void invoke();
}
