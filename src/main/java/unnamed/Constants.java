package unnamed;

/** Shared constants and the API guard under its older names. */
public final class Constants {

    public static final int[] BASE_MASKS = new int[3];

    public static void requireO() {
        OreoCompat.checkOreo();
    }

    public static void ensureInit() {
        OreoCompat.checkOreo();
    }
}
