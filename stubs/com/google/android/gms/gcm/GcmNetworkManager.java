/*
 * Replaces com.google.android.gms.gcm.GcmNetworkManager of Google Play services (play-services-gcm,
 * not available here): keeps the app's scheduled jobs in memory and, as soon as a job's network and
 * charging needs are met, starts its GcmTaskService with ACTION_TASK_READY; the service then takes
 * and runs it. Jobs that must wait are started when the connection or the power changes. A job whose
 * run asks to be rescheduled waits 30 seconds before it may run again.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final long RETRY_DELAY_MS = 30 * 1000;

    private static GcmNetworkManager instance;

    private final Context context;
    private final List<Task> pending = new ArrayList<>();
    private final Map<Task, Long> notBefore = new HashMap<>();
    private boolean watching;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new GcmNetworkManager(app);
        return instance;
    }

    public synchronized void schedule(Task task) {
        // A job scheduled again with the same tag and service is kept here beside the first one.
        // Google Play services keeps only one job for each tag and service.
        pending.add(task);
        startReadyServices();
    }

    /**
     * Puts back a job whose run asked to be rescheduled; it may run again after the retry delay.
     */
    synchronized void reschedule(Task task) {
        // Every retry here waits the same 30 seconds, while Google Play services backs off
        // exponentially by default.
        notBefore.put(task, SystemClock.elapsedRealtime() + RETRY_DELAY_MS);
        pending.add(task);
        new Handler(Looper.getMainLooper()).postDelayed(this::startReadyServices, RETRY_DELAY_MS);
    }

    /**
     * Drops the jobs of this tag and service that have not run yet.
     */
    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> gcmTaskService) {
        for (Iterator<Task> it = pending.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.getTag().equals(tag) && task.getServiceName().equals(gcmTaskService.getName()))
                it.remove();
        }
    }

    /**
     * Removes and returns the service's jobs that may run now.
     */
    synchronized List<Task> takeReadyTasks(String serviceName) {
        List<Task> ready = new ArrayList<>();
        for (Iterator<Task> it = pending.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.getServiceName().equals(serviceName) && isReady(task)) {
                ready.add(task);
                notBefore.remove(task);
                it.remove();
            }
        }
        return ready;
    }

    private synchronized void startReadyServices() {
        boolean waiting = false;
        for (Task task : pending) {
            if (isReady(task)) {
                try {
                    context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                            .setClassName(context, task.getServiceName()));
                } catch (IllegalStateException e) {
                    // The app may not start services from the background; the job waits.
                    waiting = true;
                }
            } else {
                waiting = true;
            }
        }
        if (waiting && !watching) {
            watching = true;
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    startReadyServices();
                }
            }, filter);
        }
    }

    private boolean isReady(Task task) {
        if (notBefore.containsKey(task) && SystemClock.elapsedRealtime() < notBefore.get(task))
            return false;
        if (task.getRequiresCharging()) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0)
                return false;
        }
        if (task.getRequiredNetwork() == Task.NETWORK_STATE_ANY)
            return true;
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            return false;
        return task.getRequiredNetwork() != Task.NETWORK_STATE_UNMETERED || !connectivity.isActiveNetworkMetered();
    }
}
