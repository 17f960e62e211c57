package unnamed;

import java.util.ArrayList;

/** Produces the records of a back-stack operation and whether each one is a pop. */
public interface BackStackOpGenerator {
   boolean popBackStackOps(ArrayList records, ArrayList isRecordPop);
}
