/*
 * Replaces com.google.android.gms.gcm.OneoffTask of Google Play services (play-services-gcm, not
 * available here): a job that runs once.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {

    private OneoffTask(Builder builder) {
        super(builder);
    }

    public static class Builder extends Task.Builder {

        public Builder setService(Class<? extends GcmTaskService> gcmTaskService) {
            this.gcmTaskService = gcmTaskService;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The job may run once its window has started and must run before it ends, in seconds from
         * now. GcmNetworkManager here runs a job as soon as its network and charging needs are
         * met, which falls in every window that starts now, as the app's do.
         */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            return this;
        }

        /**
         * One of Task's NETWORK_STATE_ values.
         */
        public Builder setRequiredNetwork(int requiredNetworkState) {
            this.requiredNetworkState = requiredNetworkState;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Whether the job outlives a reboot. Jobs here are kept in memory only, so none does.
         */
        public Builder setPersisted(boolean isPersisted) {
            return this;
        }

        /**
         * Needs the service and the tag.
         */
        public OneoffTask build() {
            // Only the service and the tag are checked here. The OneoffTask.Builder of Google Play
            // services also throws when setExecutionWindow was never called.
            if (gcmTaskService == null || tag == null)
                throw new IllegalArgumentException("A task needs a service and a tag");
            return new OneoffTask(this);
        }
    }
}
