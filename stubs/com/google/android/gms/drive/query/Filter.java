/*
 * Replaces com.google.android.gms.drive.query.Filter of Google Play services (play-services-drive,
 * not available here): a condition on an item's metadata.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    boolean matches(Metadata metadata);
}
