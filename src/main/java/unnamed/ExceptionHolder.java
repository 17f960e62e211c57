package unnamed;

/** A final job state: completed with an exception. */
public class ExceptionHolder {
   public final Throwable cause;
   public final boolean handled;

   public ExceptionHolder(Throwable cause, boolean handled) {
      this.cause = cause;
      this.handled = handled;
   }
}
