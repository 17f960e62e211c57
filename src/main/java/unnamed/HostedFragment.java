package unnamed;

/** A fragment held by a FragmentHostManager. */
public class HostedFragment {
   public boolean mTransitioning;
}
