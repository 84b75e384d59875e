/*
 * Reads and writes every app setting through one SharedPreferences held by a single shared
 * instance. init must run once with any Context before any getter or setter, since until then the
 * preferences field is null. Getters give a fixed default when a key was never written. Setters
 * save with apply, so later reads see the change at once while the disk write happens in the
 * background. updateStorageDirectory ties the storage folder to the hide-from-media setting by
 * keeping a .nomedia file in step with it.
 */
package polis.app.callrecorder.storage2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import polis.app.callrecorder.Logger;

/**
 * The app's settings, read from the default SharedPreferences under the keys the preference
 * screens write, and kept there under keys of their own for the values no screen writes.
 */
public class AppSettings {

    /**
     * Built eagerly when the class loads; all callers share it, so one init serves them all.
     */
    private static final AppSettings instance = new AppSettings();

    private SharedPreferences preferences;

    public static AppSettings getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The application context is kept, so the static instance never holds an Activity alive.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    // Settings screen

    public boolean isRecordingEnabled() {
        // Recording is on until the user turns it off.
        return preferences.getBoolean("recording_enabled", true);
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("theme", false);
    }

    // Recording screen

    /**
     * "audio" records with AudioRecord, "media" with MediaRecorder.
     */
    public String getRecordingMethod() {
        return preferences.getString("recording_method", "media");
    }

    public String getFileFormat() {
        // "3gp" while no format has been chosen.
        return preferences.getString("fileFormat", "3gp");
    }

    /**
     * A MediaRecorder.AudioSource value, as the list preference stores it.
     */
    public String getAudioSource() {
        return preferences.getString("audioSource", "1");
    }

    /**
     * Seconds to wait after an incoming call is answered before recording starts.
     */
    public float getIncomingDelay() {
        // The preference screen stores this as text, so it is parsed: "1.5" gives 1.5 seconds.
        return readSeconds("in_call_delay");
    }

    public float getOutgoingDelay() {
        return readSeconds("out_call_delay");
    }

    private float readSeconds(String key) {
        // A missing key gives "0", and text that is not a number also gives 0, so no delay is the
        // fallback in both cases.
        try {
            return Float.parseFloat(preferences.getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Recording filter screen

    public boolean isRecordingFilterEnabled() {
        return preferences.getBoolean("enable_filter", false);
    }

    /**
     * true keeps only the numbers in the contacts, false only those not in them.
     */
    public boolean isFilterContactsOnly() {
        return preferences.getBoolean("filtering_method", true);
    }

    // Notification screen

    public boolean isSaveRecordQuestionEnabled() {
        return preferences.getBoolean("saveReocrdQuestion", false);
    }

    public boolean isRecordingNotificationEnabled() {
        return preferences.getBoolean("recording_notification", true);
    }

    // Player screen

    public boolean useExternalPlayer() {
        return preferences.getBoolean("useExternalPlayer", false);
    }

    public boolean useProximitySensor() {
        return preferences.getBoolean("use_proximity_sensor", true);
    }

    // Storage screen

    public boolean isHiddenFromMediaPlayer() {
        return preferences.getBoolean("hide_from_media_player", false);
    }

    public String getStoragePath() {
        // Without a stored path, a CallRecorder folder on the primary external storage is used;
        // the trailing slash is part of that default.
        return preferences.getString("storage_path",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");
    }

    public void setStoragePath(String path) {
        preferences.edit().putString("storage_path", path).apply();
    }

    public void resetStoragePath() {
        // Removing the key makes getStoragePath fall back to that default again.
        preferences.edit().remove("storage_path").apply();
    }

    /**
     * Makes the folder and keeps a .nomedia file in it exactly while recordings are hidden from
     * the media player.
     */
    public void updateStorageDirectory(String path) {
        File dir = new File(path);
        // mkdirs does nothing when the folder is already there, and its result is not checked.
        dir.mkdirs();
        File noMedia = new File(dir, ".nomedia");
        try {
            // createNewFile leaves an existing .nomedia file as it is, and delete on a missing one
            // does nothing, so calling this again with the same setting changes nothing.
            if (isHiddenFromMediaPlayer())
                noMedia.createNewFile();
            else
                noMedia.delete();
        } catch (IOException e) {
            // A failure to make or remove the file is only logged, not thrown.
            Logger.log("AppSettings", e.toString());
        }
    }

    public int getAutoDeleteDays() {
        // 0 until a value has been set.
        return preferences.getInt("auto_delete_days", 0);
    }

    public void setAutoDeleteDays(int days) {
        preferences.edit().putInt("auto_delete_days", days).apply();
    }

    // Passcode screen

    public String getPasscode() {
        // Empty text until a passcode has been set.
        return preferences.getString("passcode", "");
    }

    public void setPasscode(String passcode) {
        preferences.edit().putString("passcode", passcode).apply();
    }

    public int getFailedAttempts() {
        // The caller counts through setFailedAttempts; nothing in this class resets the count.
        return preferences.getInt("failed_attempts", 0);
    }

    public void setFailedAttempts(int attempts) {
        preferences.edit().putInt("failed_attempts", attempts).apply();
    }

    public boolean isWipeOnFailedAttemptsEnabled() {
        return preferences.getBoolean("passcode_delete", false);
    }

    // Premium

    public boolean isPremium() {
        return preferences.getBoolean("premium", false);
    }

    public void setPremium(boolean premium) {
        preferences.edit().putBoolean("premium", premium).apply();
    }

    // Google Drive screen

    public boolean isGoogleDriveLinked() {
        return preferences.getBoolean("google_drive_linked", false);
    }

    public void setGoogleDriveLinked(boolean linked) {
        preferences.edit().putBoolean("google_drive_linked", linked).apply();
    }

    public void setGoogleDriveAccount(String account) {
        preferences.edit().putString("google_drive_account", account).apply();
    }

    public String getGoogleDriveFolderId() {
        // null until a folder id has been stored.
        return preferences.getString("google_drive_folder_id", null);
    }

    public void setGoogleDriveFolderId(String folderId) {
        preferences.edit().putString("google_drive_folder_id", folderId).apply();
    }

    public boolean isDriveWifiOnly() {
        return preferences.getBoolean("google_drive_wifi_only", false);
    }

    public boolean isDeleteAfterUpload() {
        return preferences.getBoolean("google_drive_delete_uploaded_records", false);
    }

    // Dropbox screen

    /**
     * Dropbox is on while a token of a linked account is stored.
     */
    public boolean isDropboxEnabled() {
        // SharedPreferences treats a null string as removal, so setDropboxToken(null) removes the
        // key, and that is what turns Dropbox off here.
        return getDropboxToken() != null;
    }

    public String getDropboxToken() {
        return preferences.getString("dropbox_token", null);
    }

    public void setDropboxToken(String token) {
        preferences.edit().putString("dropbox_token", token).apply();
    }

    public boolean isDropboxWifiOnly() {
        return preferences.getBoolean("dropbox_wifi_only", false);
    }

    // Rate dialog

    public int getRateDialogCounter() {
        // 0 on first use; callers count it up with setRateDialogCounter.
        return preferences.getInt("rate_dialog_counter", 0);
    }

    public void setRateDialogCounter(int counter) {
        preferences.edit().putInt("rate_dialog_counter", counter).apply();
    }

    public float getRating() {
        // 0 means no rating has been stored.
        return preferences.getFloat("rating", 0);
    }

    public void setRating(float rating) {
        preferences.edit().putFloat("rating", rating).apply();
    }
}
