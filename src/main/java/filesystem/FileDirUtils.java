package filesystem;

import java.io.File;

/**
 * Directory helpers.
 */
public class FileDirUtils {

    /** True when the directory exists or was created. */
    public static boolean createOrExistsDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }
}
