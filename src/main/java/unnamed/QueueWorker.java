/*
 * Runs queued tasks one after another, sending each failure to HttpClient.logError so one throwing
 * task does not stop the rest.
 */
package unnamed;

/**
 * A queue worker that runs the tasks of its queue and hands itself back to the dispatcher after a
 * burst of 16 tasks when the dispatcher asks for it.
 */
public final class QueueWorker implements Runnable {

   public final TaskQueue queue;

   public Runnable task;

   public QueueWorker(TaskQueue queue, Runnable task) {
      this.queue = queue;
      this.task = task;
   }

   @Override
   public final void run() {
      TaskDispatcher dispatcher = queue.dispatcher;
      int count = 0;

      do {
         try {
            this.task.run();
         } catch (Throwable e) {
            HttpClient.logError(EmptyExecutionContext.INSTANCE, e);
         }

         Runnable next = queue.poll();
         if (next == null) {
            return;
         }

         this.task = next;
         // Yielding is checked only after 16 follow-up tasks were taken, and on yield this.task
         // holds the next unrun task for reschedule.
         count++;
      } while (count < 16 || !dispatcher.shouldYield());

      dispatcher.reschedule(queue, this);
   }
}
