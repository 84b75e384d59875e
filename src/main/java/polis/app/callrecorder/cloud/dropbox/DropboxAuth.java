/*
 * Reads the Dropbox access token from the shared settings; nothing is cached in this class.
 */
package polis.app.callrecorder.cloud.dropbox;

import polis.app.callrecorder.storage2.AppSettings;

/**
 * The access token of the linked Dropbox account, as DropboxPreferencesActivity stored it.
 */
public class DropboxAuth {

    /**
     * null while no account is linked. AppSettings must have been initialised.
     */
    public static String getAuth() {
        // Reads the settings on every call, so a token stored or cleared in the meantime is seen
        // at once.
        return AppSettings.getInstance().getDropboxToken();
    }
}
