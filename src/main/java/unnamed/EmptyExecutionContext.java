package unnamed;

/** The context with nothing in it. */
public final class EmptyExecutionContext implements ExecutionContext {
   public static final EmptyExecutionContext INSTANCE = new EmptyExecutionContext();

   @Override
   public String toString() {
      return "EmptyExecutionContext";
   }
}
