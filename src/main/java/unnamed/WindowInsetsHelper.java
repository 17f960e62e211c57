/*
 * Passes the flag to Window.setDecorFitsSystemWindows. With false, the content is laid out behind
 * the system bars.
 */
package unnamed;

import android.view.Window;

public abstract class WindowInsetsHelper {
   public static void applyDecorFit(Window window, boolean decorFitsSystemWindows) {
      window.setDecorFitsSystemWindows(decorFitsSystemWindows);
   }
}
