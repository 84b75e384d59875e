/*
 * Lists every installed package whose name starts with a given prefix, each as "name versionName
 * (versionCode)".
 */
package polis.app.callrecorder.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the installed packages of this app's family, with their versions, for the log and the
 * feedback mail.
 */
public class InstalledApps {

    public static List<String> findPackages(PackageManager pm, String prefix) {
        List<String> packages = new ArrayList<>();
        // Matching is case-sensitive and by prefix only; the result follows the package manager's
        // order and is not sorted.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (info.packageName.startsWith(prefix)) {
                packages.add(info.packageName + " " + info.versionName + " (" + info.versionCode + ")");
            }
        }
        return packages;
    }
}
