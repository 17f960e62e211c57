package unnamed;

import java.util.concurrent.CancellationException;

/** Thrown into a job when it is cancelled. */
public final class JobCancelledException extends CancellationException {
   public final transient JobImpl job;

   public JobCancelledException(String message, Throwable cause, JobImpl job) {
      super(message);
      this.job = job;
      if (cause != null) {
         initCause(cause);
      }
   }
}
