/*
 * Holds BASE_MASKS, a shared three-element int array whose entries start at zero.
 */
package unnamed;

/** Shared constants. */
public final class Constants {

    public static final int[] BASE_MASKS = new int[3];
}
