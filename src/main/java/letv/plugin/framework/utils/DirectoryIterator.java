package letv.plugin.framework.utils;

import java.io.File;

/**
 * Hands each file of a folder to a processor; the walk stops when the processor returns true.
 */
public final class DirectoryIterator {

    public interface FileProcessor {
        boolean process(File file);
    }

    private DirectoryIterator() {
    }

    /**
     * Only plain files reach the processor. Subfolders are skipped, and a missing or unreadable
     * folder ends the walk before any call.
     */
    public static void start(String dir, FileProcessor processor) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && processor.process(file)) {
                return;
            }
        }
    }
}
