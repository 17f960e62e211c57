package unnamed;

/** The sending side of a channel. */
public interface SendPort {
   /** Returns the element once sent, or a Failure holding why it was not. */
   Object trySend(Object element);
}
