/*
 * A node registered with a JobImpl that removes itself when disposed. If the job's state is this
 * node alone, dispose swaps it for the empty marker by compare-and-swap. If the state is a
 * PendingState with a non-null parent handle, dispose instead marks this node's own state with the
 * parent's CompletionNode and notifies the parent. The job field must be set before use, because
 * getJob throws when it is null.
 */
package unnamed;

import sun.misc.Unsafe;

public abstract class JobNodeBase extends LinkedNode implements Disposer, PendingState, Mapper {
   public JobImpl job;

   /**
    * These overrides return fixed values whatever the job's state: active is always true and the
    * parent handle is always null.
    */
   @Override
   public final boolean isActive() {
      return true;
   }

   @Override
   public final void dispose() {
      JobImpl job = this.getJob();

      while(true) {
         Object current = job.getStateRoot();
         if (current instanceof JobNodeBase) {
            // The job holds a different single node, so this node has nothing to remove there.
            if (current != this) {
               return;
            }

            // 状态仍是本节点：换成空标记
            DoneMarker done = AppUtils.EMPTY;
            Unsafe unsafe;
            long offset;
            // The swap retries only while the job state still equals this node. Once another
            // thread changes it, control returns to the outer loop, which rereads and reclassifies
            // the state.
            do {
               unsafe = UnsafeHolder.UNSAFE;
               offset = JobImpl.stateOffset;
               if (unsafe.compareAndSwapObject(job, offset, current, done)) {
                  return;
               }
            } while (unsafe.getObjectVolatile(job, offset) == current);

            continue;
         }

         if (current instanceof PendingState && ((PendingState)current).getParentHandle() != null) {
            // 从链表中摘除本节点
            while(true) {
               // A CompletionNode state means this node was already unlinked, and a state equal to
               // this node also ends the removal. Neither case changes anything.
               Object state = this.loadState();
               if (state instanceof CompletionNode) {
                  return;
               }

               if (state == this) {
                  return;
               }

               LinkedNode parent = (LinkedNode) state;
               CompletionNode node = (CompletionNode) UnsafeHolder.UNSAFE.getObjectVolatile(parent, LinkedNode.parentHandleOffset);
               // The parent's CompletionNode is created lazily and published with lazySet, so
               // concurrent callers may each build one before it is seen.
               if (node == null) {
                  node = new CompletionNode(parent);
                  LinkedNode.parentHandleUpdater.lazySet(parent, node);
               }

               Unsafe unsafe;
               long offset;
               do {
                  unsafe = UnsafeHolder.UNSAFE;
                  offset = LinkedNode.stateOffset;
                  // The swap expects the state read above, so it fails if anything replaced it
                  // meanwhile. The parent is notified only after a successful swap.
                  if (unsafe.compareAndSwapObject(this, offset, state, node)) {
                     parent.notifyCompletion();
                     return;
                  }
               } while (unsafe.getObjectVolatile(this, offset) == state);
            }
         }

         // Any other state shape has nothing to unlink.
         return;
      }
   }

   @Override
   public final ParentHandle getParentHandle() {
      return null;
   }

   public final JobImpl getJob() {
      JobImpl job = this.job;
      if (job == null) {
         ObjectUtils.throwUninitialized("job");
      }

      return job;
   }

   public abstract void onCancelled(Throwable cause);

   @Override
   public final String toString() {
      return new StringBuilder(this.getClass().getSimpleName())
              .append('@')
              .append(AppUtils.identityHex(this))
              .append("[job@")
              .append(AppUtils.identityHex(this.getJob()))
              .append(']')
              .toString();
   }
}
