/*
 * Replaces com.google.android.gms.drive.DriveContents of Google Play services (play-services-drive,
 * not available here): the bytes of a file being made, written into the file when it is created.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveContents {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    DriveContents() {
    }

    public OutputStream getOutputStream() {
        return bytes;
    }

    void writeTo(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bytes.writeTo(out);
        }
    }
}
