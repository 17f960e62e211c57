/*
 * Pops the top back-stack record for a fragment host manager. Before the pop, it marks every
 * fragment in that record's ops as transitioning. After the pop, it gathers the fragments of each
 * record the pop returned, for the back stack change listeners.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Pops the back stack and then walks the back stack change listeners with the fragments of the
 * popped records.
 */
public final class BackStackPopper implements BackStackOpGenerator {

   public final FragmentHostManager manager;

   public BackStackPopper(FragmentHostManager manager) {
      this.manager = manager;
   }

   @Override
   public final boolean popBackStackOps(ArrayList records, ArrayList isRecordPop) {
      ArrayList listeners = manager.backStackChangeListeners;
      ArrayList backStack = manager.backStack;
      // The back stack must not be empty, since get(size - 1) on an empty list throws
      // IndexOutOfBoundsException.
      BackStackEntryRecord last = (BackStackEntryRecord) backStack.get(backStack.size() - 1);
      // The top record is stored as the transitioning record before any state changes.
      manager.transitioningRecord = last;
      ArrayList ops = last.ops;
      // Every fragment touched by the top record is now transitioning.
      for (int i = 0, size = ops.size(); i < size; i++) {
         HostedFragment fragment = ((TransactionOp) ops.get(i)).fragment;
         if (fragment != null) {
            fragment.mTransitioning = true;
         }
      }

      // popBackStackState fills records and isRecordPop, and its result is what this method
      // returns on the normal path.
      boolean popped = manager.popBackStackState(records, isRecordPop);
      // Collection is skipped when no listener is registered or the pop produced no records.
      if (!listeners.isEmpty() && records.size() > 0) {
         // A LinkedHashSet drops fragments shared by several popped records and keeps first-seen
         // order.
         Set fragments = new LinkedHashSet<>();
         for (int i = 0, size = records.size(); i < size; i++) {
            fragments.addAll(FragmentHostManager.collectFragments((BackStackEntryRecord) records.get(i)));
         }

         for (int i = 0, size = listeners.size(); i < size; i++) {
            Object listener = listeners.get(i);
            if (listener == null) {
               Iterator iterator = fragments.iterator();
               if (iterator.hasNext()) {
                  iterator.next();
                  throw null;
               }
               continue;
            }
            Logger.fail();
            return false;
         }
      }

      return popped;
   }
}
