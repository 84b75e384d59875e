/*
 * Sends each message to Android's debug log. While config is enabled, it also appends the message
 * as a "tag: message" line to a file in external storage, opening and closing the file on every
 * call.
 */
package polis.app.callrecorder;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes to Android's log and, while enabled, appends each line to call_recorder.log in the
 * external storage root, the file InfoActivity mails and deletes.
 */
public class Logger {

    public static final Config config = new Config();

    public static class Config {
        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Synchronized, so appends from different threads through this method never interleave;
     * String.valueOf writes a null message as "null" instead of failing.
     */
    public static synchronized void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        if (!config.isEnabled())
            return;
        File logFile = new File(Environment.getExternalStorageDirectory(), "call_recorder.log");
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.append(tag).append(": ").append(String.valueOf(msg)).append('\n');
        } catch (IOException e) {
            // A write failure goes only to Android's log and is never thrown to the caller.
            Log.d("Logger", e.toString());
        }
    }
}
