/*
 * Deletes a single file by path or File; null input gives false, and a file that is already absent
 * counts as deleted.
 */
package fileutil;

import java.io.File;

/**
 * Deletes temporary files when they exist.
 */
public class TempFileCleaner {

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || file.delete());
    }
}
