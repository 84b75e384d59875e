/*
 * Replaces com.google.android.gms.drive.Metadata of Google Play services (play-services-drive, not
 * available here): what Drive tells of one item. A folder on disk keeps no trash and no MIME type of
 * files, so no item is trashed and a file's type is guessed from its name.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.net.URLConnection;

public class Metadata {

    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    public String getTitle() {
        return file.getName();
    }

    public String getMimeType() {
        if (file.isDirectory())
            return DriveFolder.MIME_TYPE;
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    public boolean isTrashed() {
        return false;
    }
}
