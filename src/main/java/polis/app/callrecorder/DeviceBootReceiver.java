/*
 * Handles two broadcasts. When the device finishes booting, it asks AutoCleanManager to schedule
 * the automatic deletion again. When the auto-clean action arrives, it starts deleting old
 * recordings through the shared NotificationHelper, unless a deletion is already running.
 */
package polis.app.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage.AutoCleanManager;

/**
 * Enabled while recordings are deleted automatically. After a restart it schedules the daily
 * deletion again; when that alarm goes off it deletes the old recordings.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    /**
     * Matched against the intent's action in onReceive; an intent with any other action, besides
     * boot completed, goes through neither branch and does nothing.
     */
    public static final String ACTION_AUTO_CLEAN = "polis.app.callrecorder.AUTO_CLEAN";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Logger.log("DeviceBootReceiver", "Schedule auto clean after boot");
            AutoCleanManager.INSTANCE.schedule(context);
        } else if (ACTION_AUTO_CLEAN.equals(intent.getAction()) && !NotificationHelper.isDeleteRunning()) {
            Logger.log("DeviceBootReceiver", "Auto clean");
            NotificationHelper helper = NotificationHelper.getInstance();
            // init comes before the start so the progress notification's channel exists when the
            // job posts.
            helper.init(context);
            helper.startDeleteOldRecordings(context);
        }
    }
}
