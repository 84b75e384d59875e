/*
 * Replaces com.google.android.gms.drive.DriveFile of Google Play services (play-services-drive,
 * not available here): a file in Drive.
 */
package com.google.android.gms.drive;

public interface DriveFile {

    DriveId getDriveId();
}
