/*
 * Robolectric tests of RecordingDatabase on the test application. setUp inserts Ann, with name,
 * number and note, and then Bob, without a note; tearDown closes the database. The tests check
 * which fields search matches, the newest-first order of getAll, and that update and delete touch
 * just one row.
 */
package polis.app.callrecorder.storage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingDatabaseTest {

    private RecordingDatabase database;
    private Recording ann;

    @Before
    public void setUp() {
        database = new RecordingDatabase(RuntimeEnvironment.getApplication());
        // The file path becomes "/calls/5551234.3gp", which lets the search test show that paths
        // are not searched.
        ann = add("Ann Smith", "5551234", "about the invoice");
        add("Bob", "777", null);
    }

    @After
    public void tearDown() {
        database.close();
    }

    private Recording add(String name, String number, String note) {
        Recording recording = new Recording();
        recording.setName(name);
        recording.setContactName(name);
        recording.setPhoneNumber(number);
        recording.setNote(note);
        recording.setFilePath("/calls/" + number + ".3gp");
        database.insert(recording);
        return recording;
    }

    @Test
    public void searchFindsByPieceOfNameNumberOrNoteOnly() {
        // Each query is a piece from the middle of one field: "Smi" of the name, "5512" of 5551234
        // and "invoice" of the note.
        assertEquals(ann.getId(), database.search("Smi").get(0).getId());
        assertEquals(ann.getId(), database.search("5512").get(0).getId());
        assertEquals(ann.getId(), database.search("invoice").get(0).getId());
        // "3gp" occurs only in the file path, so finding nothing shows the path is not searched.
        assertEquals(0, database.search("3gp").size());
        assertEquals(0, database.search("Carl").size());
    }

    @Test
    public void listsNewestFirstAndUpdatesAndDeletesOneRow() {
        List<Recording> all = database.getAll();
        // Bob was inserted after Ann, so newest-first order puts him at index 0.
        assertEquals("Bob", all.get(0).getName());

        ann.setLocked(1);
        ann.setUploadStatus(2);
        ann.setNote("call back");
        // One update must write the locked flag, the upload status and the note back together.
        database.update(ann);
        Recording read = database.getRecording(ann.getId());
        assertEquals(1, read.getLocked());
        assertEquals(2, read.getUploadStatus());
        assertEquals("call back", read.getNote());

        database.delete(ann);
        // getRecording gives null for an id whose row was deleted.
        assertNull(database.getRecording(ann.getId()));
        assertEquals(1, database.getAll().size());
    }
}
