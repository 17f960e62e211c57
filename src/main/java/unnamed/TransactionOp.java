package unnamed;

/** One operation of a back-stack record, on one fragment. */
public final class TransactionOp {
   public final HostedFragment fragment;

   public TransactionOp(HostedFragment fragment) {
      this.fragment = fragment;
   }
}
