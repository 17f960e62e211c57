/*
 * Holds two values of any type, fixed at construction, and prints them in parentheses, such as (a,
 * b).
 */
package unnamed;

/** An immutable pair of two values. */
public final class NamedValue {
    public final Object first;
    public final Object second;

    public NamedValue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        // Null members print as null, so a pair of null and 3 reads (null, 3).
        return "(" + first + ", " + second + ")";
    }
}
