/*
 * Walks the app's startup with Robolectric as the launcher would. One recording and its file are
 * stored first, then each started intent is built and set up in turn until none follows.
 * Activities that finish at once are passed over and the others are drawn to PNG files. The last
 * one drawn must be the main screen, listing that single recording.
 */
package polis.app.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

/**
 * Starts the app as the launcher does, follows each of its own activities it opens and writes a
 * picture of each window it shows to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherWithoutPasscodeShowsMainScreenWithRecordings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance();
        settings.init(context);
        // The file goes into the folder AppSettings gives as the storage path, under a name built
        // from the number and a time.
        File file = new File(settings.getStoragePath(), "5551234_20261216-1000.3gp");
        // Both calls must succeed, so the folder must not exist yet; a run that finds it already
        // there fails here.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        Recording recording = new Recording();
        recording.setPhoneNumber("5551234");
        recording.setName("5551234");
        recording.setCallType("In");
        recording.setDate("16.12.2026 10:00");
        recording.setDuration("00:42");
        recording.setFilePath(file.getPath());
        RecordingDatabase database = new RecordingDatabase(context);
        database.insert(recording);
        // Closed so the activities open the database with their own helper.
        database.close();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = null;
        // Stops when nothing more was started or the intent names no component, as with an
        // implicit intent.
        for (int step = 1; intent != null && intent.getComponent() != null; step++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // An activity that already finished during setup only forwarded to the next one, so it
            // is neither drawn nor counted as shown.
            if (!activity.isFinishing()) {
                shown = activity;
                // Putting the step number first keeps the files in the order the screens appeared,
                // e.g. "2-MainActivity.png" for the second step.
                writePicture(activity, step + "-" + activity.getClass().getSimpleName());
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }

        assertTrue(shown instanceof MainActivity);
        RecyclerView list = shown.findViewById(R.id.recordList);
        // One item: the recording stored above.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    private static void writePicture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the screen qualifiers on the
        // class; the native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        // PNG is lossless, so the quality value 100 has no effect; the stream closes even if
        // compress fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
