package validation;

import java.io.File;

/** Checks the files of an edit before they are used. */
public final class FileValidator {
    private static final FileValidator instance = new FileValidator();

    private FileValidator() {
    }

    public static FileValidator getInstance() {
        return instance;
    }

    /**
     * True when the voice file exists and is not empty and the new file name is a plain,
     * non-blank name (no directory part).
     */
    public boolean validate(File file, String newFileName) {
        return file != null && file.isFile() && file.length() > 0
                && newFileName != null && !newFileName.trim().isEmpty()
                && newFileName.indexOf(File.separatorChar) < 0;
    }
}
