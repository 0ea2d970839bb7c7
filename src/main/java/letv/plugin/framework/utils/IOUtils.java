/*
 * Folder and stream helpers for the framework's file work. Folder removal is recursive:
 * deleteFileOrDir empties a folder through clearDir before deleting it, and clearDir calls back
 * into deleteFileOrDir for each child. I/O failures in copyFile and closeStream are logged, not
 * thrown, and the delete and mkdirs results are ignored everywhere except createDir.
 */
package letv.plugin.framework.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import letv.plugin.framework.log.Logger;

public final class IOUtils {

    private static final Logger mLogger = new Logger("IOUtils");

    private IOUtils() {
    }

    /**
     * @return the folder {@code name} under the host's files dir, created, ending with a separator
     */
    public static String getPrivateFilesDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        createDir(dir.getAbsolutePath());
        // The trailing separator lets callers append a file name directly, as in dir + "x.apk".
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * @return true when the folder exists afterwards
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        // isDirectory is checked first so that an existing folder returns true; mkdirs would
        // return false for it. If a plain file sits at the path, both calls give false.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void createOrClearDir(String path) {
        File dir = new File(path);
        // If a plain file sits at path, it is neither cleared nor replaced, and mkdirs then
        // returns false unnoticed.
        if (dir.isDirectory()) {
            clearDir(dir);
        } else {
            dir.mkdirs();
        }
    }

    /**
     * Deletes everything inside the folder and keeps the folder.
     */
    public static void clearDir(File dir) {
        // listFiles returns null for a non-folder or on an I/O error, which makes this call do
        // nothing.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child);
            }
        }
    }

    public static void deleteFileOrDir(File file) {
        if (file.isDirectory()) {
            // Children are removed first because File.delete removes only empty folders.
            clearDir(file);
        }
        file.delete();
    }

    public static void copyFile(String srcPath, String dstPath) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(srcPath);
            os = new FileOutputStream(dstPath);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // The caller gets no result, so a failed copy shows only in this log line.
            mLogger.e("copy " + srcPath + " to " + dstPath + " failed: " + e);
        } finally {
            closeStream(is);
            closeStream(os);
        }
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // A close failure is logged and swallowed, so the second closeStream call in a
                // finally block still runs.
                mLogger.w("close failed: " + e);
            }
        }
    }
}
