/*
 * Static helpers for null-safe equality, reading and writing a whole file as text in a given
 * charset, and failing on a property read before it is set.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** Null-safe equality and whole-file text reads and writes. */
public final class ObjectUtils {

    public static boolean areEqual(Object a, Object b) {
        // Null equals only null; otherwise the left object's equals decides, so areEqual(null, 1)
        // is false and areEqual(1, 1) is true.
        return a == null ? b == null : a.equals(b);
    }

    public static String readText(File file, Charset charset) throws IOException {
        // Loads the whole file into memory at once; a missing file surfaces as an IOException.
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    public static void writeText(File file, String text, Charset charset) throws IOException {
        // Files.write with no options creates the file or truncates an existing one, so earlier
        // content is replaced, not appended.
        Files.write(file.toPath(), text.getBytes(charset));
    }

    public static void throwUninitialized(String name) {
        // Always throws, so a caller never gets past this call.
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
