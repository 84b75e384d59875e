/*
 * Tests the recordings list on the main screen from end to end: listing and search, multi-select
 * delete with undo, lock and unlock, sharing, opening a recording, notes, and the built-in Player.
 * record() makes a file in the storage folder and a database row, launch() passes through the
 * launcher into MainActivity, and rows are read from the recordList RecyclerView after the main
 * looper is idled. RecordingsFragment keeps its action mode and snackbar in static fields.
 * Reflection is used both to click action items through them and to reset them, together with
 * FileProvider's cached roots, after every test.
 */
package polis.app.callrecorder.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class RecordingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSettings settings;
    private MainActivity main;

    @Before
    public void setUp() {
        settings = AppSettings.getInstance();
        settings.init(app);
    }

    /**
     * The fragment's action mode and snackbar, and FileProvider's roots (made from this test's
     * storage folder), are kept in static fields, which outlive a test.
     */
    @After
    public void tearDown() throws Exception {
        for (String name : new String[]{"actionMode", "undoSnackbar"}) {
            // The fields are static, so set(null, null) clears them without an instance.
            Field field = RecordingsFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Clearing this cache makes FileProvider build its roots again for the next test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Makes a recording's file in the recordings folder and its database row. */
    static Recording record(String name, String number, String note, int locked) throws IOException {
        // The file is named number.3gp, or number_lock.3gp when locked is 1, matching the name the
        // lock test expects after locking, and holds three bytes. The database is closed right
        // after the insert, so the row is written before the app starts.
        File dir = new File(AppSettings.getInstance().getStoragePath());
        dir.mkdirs();
        File file = new File(dir, number + (locked == 1 ? "_lock" : "") + ".3gp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        Recording recording = new Recording();
        recording.setFilePath(file.getAbsolutePath());
        recording.setPhoneNumber(number);
        recording.setName(number);
        recording.setContactName(name);
        recording.setCallType("In");
        recording.setDate("01.02.2024");
        recording.setDuration("00:10");
        recording.setLocked(locked);
        recording.setNote(note);
        RecordingDatabase database = new RecordingDatabase(RuntimeEnvironment.getApplication());
        database.insert(recording);
        database.close();
        return recording;
    }

    /** Starts the app from its launcher, which opens the main screen when no passcode is set. */
    private void launch() {
        Robolectric.buildActivity(PasscodeActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling lets the list load before any row is read.
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.recordList);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, and the
     * call then throws.
     */
    private View row(int position) {
        ShadowLooper.idleMainLooper();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names the list's rows show, top to bottom. */
    private List<String> shownNames() {
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        // Reads the laid-out children, so only rows currently on screen count.
        for (int i = 0; i < list().getChildCount(); i++) {
            names.add(((TextView) list().getChildAt(i).findViewById(R.id.recording_item_name)).getText().toString());
        }
        return names;
    }

    /**
     * setIconified(false) opens the search view, and the true argument submits the query at once.
     */
    private void search(String text) {
        SearchView searchView = (SearchView) main.findViewById(R.id.menu_search);
        searchView.setIconified(false);
        searchView.setQuery(text, true);
    }

    /** Clicks an item of the action mode's menu, which a long press opened. */
    private void clickActionItem(int id) throws Exception {
        // The action mode exists only after a long press. performIdentifierAction runs the item as
        // if its menu entry were clicked, and idling lets the list update.
        Field field = RecordingsFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(null)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens a fresh handle on every call and returns null once the row is deleted, which the
     * delete test relies on.
     */
    private Recording stored(Recording recording) {
        RecordingDatabase database = new RecordingDatabase(app);
        Recording found = database.getRecording(recording.getId());
        database.close();
        return found;
    }

    @Test
    public void listShowsRecordingsAndSearchFindsNameNumberAndNote() throws IOException {
        record("Alice", "111", null, 0);
        record("Bob", "222555", null, 0);
        record("Carol", "333", "project plan", 0);
        launch();

        // Rows appear in the reverse of their insertion order, and opening the screen requests at
        // least one permission.
        assertEquals(List.of("Carol", "Bob", "Alice"), shownNames());
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions.length > 0);
        // Search matches part of a contact name, part of a number and part of a note.
        search("lic");
        assertEquals(List.of("Alice"), shownNames());
        search("2555");
        assertEquals(List.of("Bob"), shownNames());
        search("project");
        assertEquals(List.of("Carol"), shownNames());
    }

    @Test
    public void deleteHidesRowsUndoRestoresAndDismissalDeletesButNotLocked() throws Exception {
        Recording kept = record("Alice", "111", null, 1);
        Recording gone = record("Bob", "222", null, 0);
        launch();

        // The first long press starts the action mode and the second adds the other row. Delete
        // hides the unlocked Bob at once while the locked Alice stays, and the snackbar's action
        // brings Bob back.
        row(0).performLongClick();
        row(1).performLongClick();
        clickActionItem(R.id.menu_delete);
        assertEquals(List.of("Alice"), shownNames());
        main.findViewById(R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Bob", "Alice"), shownNames());

        row(0).performLongClick();
        row(1).performLongClick();
        clickActionItem(R.id.menu_delete);
        // Advancing looper time 11 s lets the snackbar run out. Only then are the unlocked
        // recording's file and row removed, while the locked one keeps both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(List.of("Alice"), shownNames());
        assertFalse(new File(gone.getFilePath()).exists());
        assertNull(stored(gone));
        assertTrue(new File(kept.getFilePath()).exists());
        assertNotNull(stored(kept));
    }

    @Test
    public void lockRenamesTheFileAndUnlockRenamesItBack() throws Exception {
        Recording recording = record("Alice", "111", null, 0);
        String path = recording.getFilePath();
        // Locking adds _lock before the extension, the same way record() names locked files.
        String lockedPath = path.replace(".3gp", "_lock.3gp");
        launch();

        row(0).performLongClick();
        // Lock works as a toggle. On an unlocked row it renames the file, stores locked as 1 and
        // shows the lock icon; used again on that row, it restores the old path and stores 0.
        clickActionItem(R.id.menu_lock);
        assertTrue(new File(lockedPath).exists());
        assertEquals(1, stored(recording).getLocked());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.recording_item_lock).getVisibility());

        row(0).performLongClick();
        clickActionItem(R.id.menu_lock);
        assertTrue(new File(path).exists());
        assertEquals(path, stored(recording).getFilePath());
        assertEquals(0, stored(recording).getLocked());
    }

    @Test
    public void shareBuildsAChooserWithTheProvidersUris() throws Exception {
        record("Alice", "111", null, 0);
        record("Bob", "222", null, 0);
        launch();

        // A long press starts selection and select-all takes both rows. Share then starts a
        // chooser that wraps one ACTION_SEND_MULTIPLE intent, with one content URI per file under
        // the app's FileProvider authority.
        row(0).performLongClick();
        clickActionItem(R.id.menu_select_all);
        clickActionItem(R.id.menu_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("polis.app.callrecorder.fileprovider", uri.getAuthority());
        }
    }

    @Test
    public void tapOpensThePlayerOrAnExternalViewer() throws IOException {
        record("Alice", "111", null, 0);
        launch();

        // By default a tap opens Player with the file name and a FileProvider content URI; with
        // useExternalPlayer on, the same URI is sent out in an ACTION_VIEW intent.
        row(0).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        assertEquals("111.3gp", play.getStringExtra("file_Name"));
        assertTrue(play.getStringExtra("play_Uri").startsWith("content://polis.app.callrecorder.fileprovider/"));

        // commit() writes synchronously, so the setting is in place before the next tap.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("useExternalPlayer", true).commit();
        row(0).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(play.getStringExtra("play_Uri"), view.getData().toString());
    }

    @Test
    public void noteDialogSavesANoteThatSearchFinds() throws IOException {
        record("Alice", "111", "budget", 0);
        Recording bob = record("Bob", "222", null, 0);
        launch();

        // Row 0 is Bob, inserted last, so the note is saved on his recording. His action button
        // opens a popup menu, and its note item shows a dialog with an auto-complete field.
        row(0).findViewById(R.id.recording_item_action).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.menu_item_note, 0);
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.support.v7.widget.AppCompatAutoCompleteTextView note =
                (android.support.v7.widget.AppCompatAutoCompleteTextView) dialog.findViewById(R.id.note_text);
        // The empty field offers the other recording's note; picking it fills the field.
        assertTrue(note.isPopupShowing());
        note.setListSelection(0);
        note.performCompletion();
        assertEquals("budget", note.getText().toString());
        // The picked suggestion is replaced before saving, so the stored note is the typed text.
        note.setText("supplier call");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The saved note is in Bob's row and search finds him by it.
        assertEquals("supplier call", stored(bob).getNote());
        search("supplier");
        assertEquals(List.of("Bob"), shownNames());
    }

    @Test
    public void playerPlaysAndPausesNearTheEarAndReleasesWhenClosed() throws IOException {
        record("Alice", "111", null, 0);
        launch();
        row(0).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        // The shadow media player needs media info registered for the exact data source, here the
        // intent's URI with a 5000 ms duration. The create listener captures the shadow of the
        // player the activity makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(play.getStringExtra("play_Uri"))),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer[] media = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media[0] = shadow);
        // Proximity wake locks are reported as supported so Player takes one, and it stays held
        // while playback runs.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);

        ActivityController<Player> controller = Robolectric.buildActivity(Player.class, play).setup();
        Player player = controller.get();
        assertEquals("111.3gp", ((TextView) player.findViewById(R.id.player_file_name)).getText().toString());
        assertTrue(media[0].isReallyPlaying());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // After 2 s of looper time the seek bar has reached at least 1000, so its progress tracks
        // playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((SeekBar) player.findViewById(R.id.player_seek_bar)).getProgress() >= 1000);

        // Pausing stops playback and releases the wake lock, and destroying the screen leaves the
        // player in its END state.
        player.findViewById(R.id.player_play_pause).performClick();
        assertFalse(media[0].isReallyPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, media[0].getState());
    }
}
