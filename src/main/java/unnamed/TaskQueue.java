package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Tasks waiting for a worker, with the dispatcher that runs the worker. */
public final class TaskQueue extends ConcurrentLinkedQueue<Runnable> {
   public final TaskDispatcher dispatcher;

   public TaskQueue(TaskDispatcher dispatcher) {
      this.dispatcher = dispatcher;
   }
}
