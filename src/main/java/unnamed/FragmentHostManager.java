package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** Keeps the back stack of fragment transactions and its change listeners. */
public final class FragmentHostManager {
   public final ArrayList backStack = new ArrayList();
   public final ArrayList backStackChangeListeners = new ArrayList();
   public BackStackEntryRecord transitioningRecord;

   /** Moves the top entry to {@code records} as a pop; false when the back stack is empty. */
   public boolean popBackStackState(ArrayList records, ArrayList isRecordPop) {
      if (backStack.isEmpty()) {
         return false;
      }
      records.add(backStack.remove(backStack.size() - 1));
      isRecordPop.add(Boolean.TRUE);
      return true;
   }

   public static Set collectFragments(BackStackEntryRecord record) {
      Set fragments = new LinkedHashSet();
      for (Object op : record.ops) {
         HostedFragment fragment = ((TransactionOp) op).fragment;
         if (fragment != null) {
            fragments.add(fragment);
         }
      }
      return fragments;
   }
}
