/*
 * Replaces com.google.android.gms.gcm.TaskParams of Google Play services (play-services-gcm, not
 * available here): the tag and extras of the job a GcmTaskService runs.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {

    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
