/*
 * Robolectric tests of RateDialog's two outcomes. Four stars or more opens the app's store page
 * and closes the dialog. Fewer stars show a feedback field, and submitting sends mail only when
 * the field holds text, recording the rating in AppSettings.
 */
package polis.app.callrecorder.storage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    private final Activity activity = Robolectric.setupActivity(SettingsActivity.class);

    /**
     * Setting the rating alone triggers the dialog's reaction; the four-star test presses no
     * button before checking the started activity.
     */
    private Dialog rate(float stars) {
        new RateDialog(activity).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rate_dialog_ratingbar)).setRating(stars);
        return dialog;
    }

    @Test
    public void fourStarsOrMoreOpenTheStorePage() {
        // Four stars must start an ACTION_VIEW of the market URI built from this package name, and
        // dismiss the dialog.
        Dialog dialog = rate(4);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fewerStarsAskForFeedbackSentByMailOnlyWithText() {
        // Three stars must reveal the feedback field instead of opening the store.
        Dialog dialog = rate(3);
        View field = dialog.findViewById(R.id.rate_dialog_edit_text_layout);
        assertEquals(View.VISIBLE, field.getVisibility());

        View submit = dialog.findViewById(R.id.rate_dialog_button);
        // With the field empty, submitting starts an animation on the field and starts no
        // activity.
        submit.performClick();
        assertNotNull(field.getAnimation());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((TextView) dialog.findViewById(R.id.rate_dialog_edit_text)).setText("Too quiet");
        submit.performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, so the mail is unwrapped
        // from it.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The body is the typed text, a blank line, then the rating as a float (3 prints as "3.0")
        // followed by device details.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Too quiet\n\nRating: 3.0\nManufacturer: "));
        assertEquals(3f, AppSettings.getInstance().getRating(), 0);
    }
}
