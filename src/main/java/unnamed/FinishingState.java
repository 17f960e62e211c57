package unnamed;

/** A job state while the job finishes; a root cause means it is being cancelled. */
public final class FinishingState {
   public final Throwable rootCause;

   public FinishingState(Throwable rootCause) {
      this.rootCause = rootCause;
   }

   public boolean isCancelling() {
      return rootCause != null;
   }
}
