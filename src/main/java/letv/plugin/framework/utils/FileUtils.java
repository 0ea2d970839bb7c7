/*
 * Path-name helpers and a byte-for-byte comparison of two files. The name helpers all start from
 * File.getName, so folders are dropped before the last dot is looked for. isSameFile compares
 * lengths first, then reads both files in 4096-byte chunks and closes both streams through
 * IOUtils.closeStream.
 */
package letv.plugin.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the file's name without its folder and extension
     */
    public static String extractFileName(String path) {
        String name = extractFileNameWithExt(path);
        int dot = name.lastIndexOf('.');
        // The check is dot > 0 rather than >= 0, so a name that starts with a dot stays whole:
        // ".nomedia" stays ".nomedia", while "a.b.apk" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String extractFileNameWithExt(String path) {
        return new File(path).getName();
    }

    /**
     * @return the extension with its dot, such as ".apk", or "" when there is none
     */
    public static String extractFileExt(String path) {
        String name = extractFileNameWithExt(path);
        int dot = name.lastIndexOf('.');
        // The same dot > 0 rule applies: ".nomedia" has no extension, and "a.b.apk" gives ".apk"
        // because only the last dot counts.
        return dot > 0 ? name.substring(dot) : "";
    }

    /**
     * @return true when both files hold the same bytes
     */
    public static boolean isSameFile(File first, File second) {
        // Unequal lengths end the check before any file is opened. A missing file reports length
        // 0, so two missing files pass this step and then fail on opening.
        if (first.length() != second.length()) {
            return false;
        }
        InputStream firstStream = null;
        InputStream secondStream = null;
        try {
            firstStream = new FileInputStream(first);
            secondStream = new FileInputStream(second);
            byte[] firstBuffer = new byte[4096];
            byte[] secondBuffer = new byte[4096];
            int len;
            while ((len = firstStream.read(firstBuffer)) != -1) {
                // readNBytes keeps reading until len bytes arrive or the stream ends, so the
                // second file stays aligned with the first even when read returns short counts.
                // Only the first len bytes of each buffer are compared.
                if (secondStream.readNBytes(secondBuffer, 0, len) != len
                        || !Arrays.equals(firstBuffer, 0, len, secondBuffer, 0, len)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            // An open or read failure counts as "not the same" and is not reported.
            return false;
        } finally {
            IOUtils.closeStream(firstStream);
            IOUtils.closeStream(secondStream);
        }
    }
}
