package unnamed;

/** Runs when a channel is closed, with the close cause or null. */
public interface CloseHandler {
   void invoke(Throwable cause);
}
