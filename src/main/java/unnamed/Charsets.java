package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charsets the app reads and writes files with. */
public final class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
