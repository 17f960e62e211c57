package unnamed;

/** Something that can be released. */
public interface Disposer {
   void dispose();
}
