package unnamed;

import java.util.concurrent.Executor;

/** Runs queue workers on an executor and takes them back after each burst. */
public final class TaskDispatcher {
   public final Executor executor;

   public TaskDispatcher(Executor executor) {
      this.executor = executor;
   }

   /** A worker hands back after each burst, so other work on the executor gets its turn. */
   public boolean shouldYield() {
      return true;
   }

   public void reschedule(TaskQueue queue, QueueWorker worker) {
      executor.execute(worker);
   }
}
