/*
 * Holds the EMPTY marker that every JobImpl state starts from, plus helpers that turn bytes or an
 * object's identity hash into hex text.
 */
package unnamed;

/** Small shared helpers: hex text and the empty job-state marker. */
public final class AppUtils {

    public static final DoneMarker EMPTY = new DoneMarker();

    public static String encodeBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two lowercase digits, high nibble first; masking with 0xF drops sign
            // extension, so the byte -1 gives "ff" and the byte 10 gives "0a".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static String identityHex(Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }
}
