/*
 * Opens InfoActivity and checks its preference screen. The about entry shows version 1.0, the send
 * entry writes call_recorder.log to external storage and offers it by mail through a chooser, and
 * the clean entry deletes that file. The log actions are found by index, not by key, and triggered
 * by calling their click listeners directly.
 */
package polis.app.callrecorder.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsVersionAndMailsOrCleansTheLog() throws Exception {
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.content_main_general)).getPreferenceScreen();
        assertEquals("1.0", screen.findPreference("about").getSummary());

        // The log tools follow the version entry and the LOG category.
        Preference send = screen.getPreference(2);
        Preference clean = screen.getPreference(3);
        // Same path the send action writes to; it is read back as text and compared as a file URI
        // with the mail's stream extra.
        File log = new File(Environment.getExternalStorageDirectory(), "call_recorder.log");
        send.getOnPreferenceClickListener().onPreferenceClick(send);
        String text = new String(Files.readAllBytes(log.toPath()));
        // The version line must come directly before the recording-method line, each ending in a
        // newline.
        assertTrue(text.contains("App version: 1.0\nRecording method: media\n"));

        // The chooser wraps the SENDTO intent in EXTRA_INTENT, and the attachment is the log's
        // file URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        clean.getOnPreferenceClickListener().onPreferenceClick(clean);
        assertFalse(log.exists());
    }
}
