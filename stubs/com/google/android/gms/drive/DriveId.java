/*
 * Replaces com.google.android.gms.drive.DriveId of Google Play services (play-services-drive, not
 * available here): names a folder or file of Drive; its string form holds the item's path.
 */
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    private static final String PREFIX = "DriveId:";

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    /**
     * Reads a string made by encodeToString.
     */
    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX))
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        return new DriveId(new File(encoded.substring(PREFIX.length())));
    }

    public String encodeToString() {
        return PREFIX + file.getAbsolutePath();
    }

    public DriveFolder asDriveFolder() {
        return () -> this;
    }

    public DriveFile asDriveFile() {
        return () -> this;
    }

    File getFile() {
        return file;
    }
}
