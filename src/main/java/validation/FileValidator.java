/*
 * An eagerly created singleton with no state, so getInstance always returns the same object.
 */
package validation;

import java.io.File;

/**
 * Checks a name chosen for a new movie against the folder it is saved to.
 */
public class FileValidator {
    private static final FileValidator instance = new FileValidator();

    public static FileValidator getInstance() {
        return instance;
    }

    private FileValidator() {
    }

    /**
     * True when the folder already holds a movie of that name, e.g. validate(dir, "a") checks
     * dir/a.mp4, so the caller asks for another name.
     */
    public boolean validate(File folder, String name) {
        // Only the .mp4 name is checked, so an existing dir/a.mov does not count as a clash.
        return new File(folder, name + ".mp4").exists();
    }
}
