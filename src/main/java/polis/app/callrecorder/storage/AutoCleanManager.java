/*
 * Keeps one daily, inexact repeating alarm that sends DeviceBootReceiver a broadcast with
 * ACTION_AUTO_CLEAN; each call to schedule moves the first run to a day after that call.
 */
package polis.app.callrecorder.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import polis.app.callrecorder.DeviceBootReceiver;

/**
 * Schedules the daily deletion of old recordings: a repeating alarm that DeviceBootReceiver
 * receives.
 */
public enum AutoCleanManager {
    /**
     * One shared instance with no state of its own.
     */
    INSTANCE;

    /**
     * Sets the alarm to go off a day from now and every day after. Scheduling again replaces the
     * earlier alarm.
     */
    public void schedule(Context context) {
        Intent intent = new Intent(context, DeviceBootReceiver.class);
        intent.setAction(DeviceBootReceiver.ACTION_AUTO_CLEAN);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and an equal intent match the earlier PendingIntent, so the alarm set
        // below takes the place of the old one rather than adding another.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device. Being inexact, the alarm
        // may be shifted so the system can batch it with others.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, operation);
    }
}
