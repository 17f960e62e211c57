/*
 * Receives state changes as a flags value plus the new state, and a separate notice when the state
 * is cleared.
 */
package unnamed;

public interface StateListener {
   void onStateChanged(int flags, Object state);

   void onCleared();
}
