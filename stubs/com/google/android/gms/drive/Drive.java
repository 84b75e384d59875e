/*
 * Replaces com.google.android.gms.drive.Drive of Google Play services (play-services-drive, not
 * available here). The Drive it opens is a folder on this machine: the one the system property
 * gms.drive.root names, or "drive" in the app's files folder.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        if (account == null)
            throw new NullPointerException("A signed-in account is needed");
        String root = System.getProperty("gms.drive.root");
        return new DriveResourceClient(root != null ? new File(root)
                : new File(context.getApplicationContext().getFilesDir(), "drive"));
    }
}
