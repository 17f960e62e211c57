package unnamed;

import java.io.File;
import java.io.IOException;

/** A file copy or move that failed, naming both files. */
public class FileCopyException extends IOException {

    public FileCopyException(File file, File other, String reason) {
        super(file + (other != null ? " -> " + other : "") + (reason != null ? ": " + reason : ""));
    }
}
