/*
 * Compares the signing certificate of the package polis.app.callrecorder.pro with this app's own
 * through the package manager.
 */
package polis.app.callrecorder.codec;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The check of the premium key app made before its licence service is asked.
 */
public class Native {

    private static final String KEY_PACKAGE = "polis.app.callrecorder.pro";

    /**
     * true only when the key app is installed and signed with this app's certificate.
     */
    public static boolean getBool(Context context) {
        // Any result other than SIGNATURE_MATCH, including the code checkSignatures gives for an
        // unknown package, yields false.
        return context.getPackageManager().checkSignatures(context.getPackageName(), KEY_PACKAGE)
                == PackageManager.SIGNATURE_MATCH;
    }
}
