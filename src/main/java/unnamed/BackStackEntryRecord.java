package unnamed;

import java.util.ArrayList;

/** A back-stack entry: the operations of one transaction. */
public final class BackStackEntryRecord {
   public final ArrayList ops = new ArrayList();
}
