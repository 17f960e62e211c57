package unnamed;

import java.util.ArrayList;

/** Callers waiting on a state, guarded by its lock. */
public final class WaiterList extends ArrayList<Object> {
}
