/*
 * Directory creation and recursive deletion, plus the shared scan date format.
 */
package app.scanlog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * File and folder helpers.
 */
public class FileUtils {

    /** The scan date format, as the database keeps dates: yyyyMMddHHmmss. */
    public static SimpleDateFormat workDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    public static boolean createDirectory(String path) {
        // mkdirs returns false when the folder already exists as well as on failure.
        return new File(path).mkdirs();
    }

    /**
     * Deletes a folder with all it holds; a missing folder is left alone.
     */
    public static void deleteDirectory(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because File.delete cannot remove a non-empty folder; failures are
        // silent.
        file.delete();
    }
}
