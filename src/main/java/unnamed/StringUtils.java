package unnamed;

/** Small text helpers. */
public final class StringUtils {

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(String text) {
        return text.trim();
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }
}
