/*
 * Replaces com.google.android.gms.gcm.GcmTaskService of Google Play services (play-services-gcm,
 * not available here): the service GcmNetworkManager starts when its jobs may run. Each start
 * takes this service's ready jobs and runs them one after another on a worker thread, and hands
 * back to GcmNetworkManager those whose run asks to be rescheduled.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    /**
     * Called to schedule the jobs again after the scheduler lost them; jobs here live only as long
     * as the app, so it is not called.
     */
    public void onInitializeTasks() {
    }

    /**
     * Runs one job on a worker thread; success and failure both end it, RESULT_RESCHEDULE runs it
     * again later.
     */
    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<Task> tasks = GcmNetworkManager.getInstance(this).takeReadyTasks(getClass().getName());
        new Thread(() -> {
            for (Task task : tasks)
                if (onRunTask(new TaskParams(task.getTag(), task.getExtras())) == GcmNetworkManager.RESULT_RESCHEDULE)
                    GcmNetworkManager.getInstance(this).reschedule(task);
            stopSelf(startId);
        }, "GcmTaskService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
