package unnamed;

import java.io.File;

/** A target directory that could not be created during a copy. */
public class DirectoryCreateException extends FileCopyException {

    public DirectoryCreateException(File file, File other, String reason) {
        super(file, other, reason);
    }
}
