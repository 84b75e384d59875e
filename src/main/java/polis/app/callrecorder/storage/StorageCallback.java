package polis.app.callrecorder.storage;

/**
 * Answers of the storage and notification dialogs. Each implementer handles only the answer its
 * dialog gives, so both do nothing by default.
 */
public interface StorageCallback {

    /**
     * true when the user accepted what the dialog asked, false when declined.
     */
    default void onStorageResult(boolean granted) {
    }

    /**
     * true to keep the recordings on removable storage, false for the default location.
     */
    default void applyStorageChoice(boolean isRemovable) {
    }
}
