/*
 * Tests KeepRecordActivity, which receives a recording's id in the call_recording_id extra and
 * either saves that recording under a typed name or deletes it. setUp creates an empty .wav file
 * in the CallRecorder folder on external storage and a matching row; controller() puts that row's
 * id into the intent. The tests check that saving renames both the file and the row, that deleting
 * removes both, and that a recreated screen still acts on the same recording.
 */
package polis.app.callrecorder.notification.keeprec;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeepRecordTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test opens its own database handle here.
     */
    private final RecordingDatabase database = new RecordingDatabase(app);
    private File dir;
    private File file;
    private long id;

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "CallRecorder");
        dir.mkdirs();
        // The file name begins with the phone number and an underscore; the save test expects only
        // that leading part to change.
        file = new File(dir, "5551234_2024-05-01_10-00-00.wav");
        file.createNewFile();
        Recording recording = new Recording();
        recording.setFilePath(file.getAbsolutePath());
        recording.setPhoneNumber("5551234");
        recording.setContactName("unknown");
        recording.setName("5551234");
        recording.setCallType("In");
        // insert returns the row id that the intent later carries.
        id = database.insert(recording);
    }

    private ActivityController<KeepRecordActivity> controller() {
        Intent intent = new Intent(app, KeepRecordActivity.class).putExtra("call_recording_id", id);
        return Robolectric.buildActivity(KeepRecordActivity.class, intent).setup();
    }

    private KeepRecordActivity open() {
        return controller().get();
    }

    @Test
    public void saveRenamesFileAndRecordingToTypedName() {
        KeepRecordActivity activity = open();
        // The edit icon is pressed first, as a user would, before the name field is filled.
        activity.findViewById(R.id.keep_record_edit_icon).performClick();
        ((TextView) activity.findViewById(R.id.keep_record_contact_name_text_edit)).setText("Ann");
        activity.findViewById(R.id.keep_record_button_yes).performClick();

        // Read back from the database: the path and the name both follow the typed name, the
        // suffix after the number is kept, the old file is gone and the screen finishes.
        Recording recording = database.getRecording(id);
        File renamed = new File(dir, "Ann_2024-05-01_10-00-00.wav");
        assertEquals(renamed.getAbsolutePath(), recording.getFilePath());
        assertEquals("Ann", recording.getName());
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenKeepsTheRecording() {
        // recreate() destroys and rebuilds the activity; the phone number still shows, and the
        // delete button still removes the same row.
        KeepRecordActivity activity = controller().recreate().get();
        assertEquals("5551234", ((TextView) activity.findViewById(R.id.keep_record_phone_number)).getText().toString());
        activity.findViewById(R.id.keep_record_button_no).performClick();

        assertNull(database.getRecording(id));
    }

    @Test
    public void deleteRemovesFileAndRecording() {
        KeepRecordActivity activity = open();
        activity.findViewById(R.id.keep_record_button_no).performClick();

        assertFalse(file.exists());
        assertNull(database.getRecording(id));
        assertTrue(activity.isFinishing());
    }
}
