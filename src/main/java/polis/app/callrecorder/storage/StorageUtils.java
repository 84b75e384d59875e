/*
 * Static helpers for storage: getStoragePaths turns the app's external files folders, one per
 * storage, into storage roots, and the two format methods give the date and duration texts saved
 * with each recording.
 */
package polis.app.callrecorder.storage;

import android.content.Context;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Storage locations and the display texts stored with each recording.
 */
public class StorageUtils {

    /**
     * Root paths of the external storages, the primary one first, then the removable ones. Each
     * comes from the app's external files folder on that storage, without its
     * "/Android/data/..." part; a storage that is not mounted is left out.
     */
    public static ArrayList<String> getStoragePaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            // getExternalFilesDirs gives null for a storage that is not available, so that storage
            // is skipped rather than listed.
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int appPart = path.indexOf("/Android/data/");
            // Only a match after the first character is cut, e.g.
            // "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0"; a path
            // without that part is kept whole.
            paths.add(appPart > 0 ? path.substring(0, appPart) : path);
        }
        return paths;
    }

    /**
     * A recording's date as the lists show it, in the user's locale.
     */
    public static String formatDate(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on. Example: 75000 ms gives "1:15".
     */
    public static String formatDuration(long millis) {
        // Integer division drops the rest, so 75999 ms is still 75 s and gives "1:15".
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            // Example: 3725000 ms is 3725 s, giving 1 hour, 62 % 60 = 2 minutes and 5 seconds, so
            // "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
