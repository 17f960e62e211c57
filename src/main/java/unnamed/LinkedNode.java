package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A node of a circular singly linked list. {@link #state} is the next node, or a CompletionNode
 * once this node is removed; {@link #parentHandle} caches the CompletionNode that points at this
 * node.
 */
public class LinkedNode {
   public static final long stateOffset = UnsafeHolder.offset(LinkedNode.class, "state");
   public static final long parentHandleOffset = UnsafeHolder.offset(LinkedNode.class, "parentHandle");
   public static final AtomicReferenceFieldUpdater<LinkedNode, CompletionNode> parentHandleUpdater =
           AtomicReferenceFieldUpdater.newUpdater(LinkedNode.class, CompletionNode.class, "parentHandle");

   public volatile Object state = this;
   public volatile CompletionNode parentHandle;

   public final Object loadState() {
      return state;
   }

   /** Called on the node after a removed one: unlinks every removed node around the ring. */
   public final void notifyCompletion() {
      LinkedNode current = this;
      do {
         Object next = current.state;
         if (next instanceof CompletionNode) {
            return;
         }
         LinkedNode node = (LinkedNode) next;
         Object after = node.state;
         if (after instanceof CompletionNode) {
            UnsafeHolder.UNSAFE.compareAndSwapObject(current, stateOffset, node, ((CompletionNode) after).next);
         } else {
            current = node;
         }
      } while (current != this);
   }
}
