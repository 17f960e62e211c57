package unnamed;

/** Number parsing that answers null instead of throwing. */
public final class StringExt {

    public static Long toLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
