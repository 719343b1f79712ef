package util;

import com.draretra.lib.lua.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File checksums and writes for the engine file.
 */
public class FileDigestUtils {

    /** The file's MD5 as lowercase hex, or null when it cannot be read. */
    public static String md5(File file) {
        try {
            return MD5.md5File(file);
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeBytes(byte[] bytes, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
