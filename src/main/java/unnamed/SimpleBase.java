/*
 * An abstract ListBase subclass that adds no members of its own.
 */
package unnamed;

public abstract class SimpleBase extends ListBase {
}
