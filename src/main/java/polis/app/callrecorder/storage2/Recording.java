/*
 * A plain holder for one recording's row: RecordingDatabase fills it from a query or stores it,
 * and getFile and getTitle derive the file and its name from the stored path. Nothing here checks
 * the values; the setters take them as given.
 */
package polis.app.callrecorder.storage2;

import java.io.File;

/**
 * One recorded call, as a row of RecordingDatabase. Date and duration are kept as the text the
 * screens show.
 */
public class Recording {

    /**
     * -1 until RecordingDatabase.insert sets the id the row received.
     */
    private long id = -1;
    private String filePath;
    private String phoneNumber;
    private String name;
    private String contactName;
    private String callType;
    private String date;
    private String duration;
    /**
     * An int rather than a boolean, as the table stores it.
     */
    private int locked;
    /**
     * 0 in a new row, which is the table's default.
     */
    private int uploadStatus;
    private String note;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The recording's file, or null when it has none or the file is gone.
     */
    public File getFile() {
        // The path is checked on each call, so once the file is deleted elsewhere this gives null.
        if (filePath == null || !new File(filePath).exists())
            return null;
        return new File(filePath);
    }

    /**
     * The file's name, which names the recording in logs and uploads.
     */
    public String getTitle() {
        // Example: "/sdcard/CallRecorder/5551234_1000.3gp" gives "5551234_1000.3gp"; no path gives
        // an empty title.
        return filePath == null ? "" : new File(filePath).getName();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * "In" or "Out".
     */
    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * 1 while locked against deletion, 0 otherwise.
     */
    public int getLocked() {
        return locked;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    /**
     * 2 once uploaded to the cloud.
     */
    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
