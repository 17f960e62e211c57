package unnamed;

/** What BackPressedDispatcher runs when no callback is enabled. */
public interface FallbackAction {
   void run();
}
