package unnamed;

/** Stands in a removed node's next pointer and holds the node that followed it. */
public final class CompletionNode {
   public final LinkedNode next;

   public CompletionNode(LinkedNode next) {
      this.next = next;
   }
}
