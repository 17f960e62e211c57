package unnamed;

import java.io.Serializable;

/** A failed result holding its exception. */
public final class Failure implements Serializable {
   public final Throwable exception;

   public Failure(Throwable exception) {
      this.exception = exception;
   }
}
