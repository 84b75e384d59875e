/*
 * Replaces com.google.android.gms.drive.DriveFolder of Google Play services (play-services-drive,
 * not available here): a folder in Drive.
 */
package com.google.android.gms.drive;

public interface DriveFolder {

    String MIME_TYPE = "application/vnd.google-apps.folder";

    DriveId getDriveId();
}
