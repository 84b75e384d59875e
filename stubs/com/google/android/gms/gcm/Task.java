/*
 * Replaces com.google.android.gms.gcm.Task of Google Play services (play-services-gcm, not
 * available here): a job for GcmNetworkManager, with the service that runs it, its tag, extras
 * and the network and charging it waits for.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {

    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final String serviceName;
    private final String tag;
    private final Bundle extras;
    private final int requiredNetwork;
    private final boolean requiresCharging;

    Task(Builder builder) {
        serviceName = builder.gcmTaskService.getName();
        tag = builder.tag;
        extras = builder.extras == null ? new Bundle() : builder.extras;
        requiredNetwork = builder.requiredNetworkState;
        requiresCharging = builder.requiresCharging;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean getRequiresCharging() {
        return requiresCharging;
    }

    public abstract static class Builder {
        protected Class<? extends GcmTaskService> gcmTaskService;
        protected String tag;
        protected Bundle extras;
        protected int requiredNetworkState = NETWORK_STATE_CONNECTED;
        protected boolean requiresCharging;
    }
}
