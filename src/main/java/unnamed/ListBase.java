package unnamed;

/** Common base of the collection helpers. */
public abstract class ListBase {
}
