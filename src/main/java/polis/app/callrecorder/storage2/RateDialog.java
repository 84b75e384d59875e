/*
 * Shows a rating prompt in a custom Dialog and routes the user by the stars chosen. Four or more
 * opens this app's store listing. Lower ratings turn the same dialog into a feedback form whose
 * text, with device and recording settings, goes to an email app. show creates the views and the
 * shake animation once and passes them as arguments to each handler. onRatingChanged swaps the
 * single button's listener from "remind later" to onSubmitClicked.
 */
package polis.app.callrecorder.storage2;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import polis.app.callrecorder.info.InstalledApps;
import polis.app.callrecorder.unlimited.R;

public class RateDialog
{
    /**
     * Initialised in the constructor, so it is ready before show; the handlers store the rating
     * and reset the reminder counter through it.
     */
    private AppSettings settings;
    private Context context;

    public RateDialog(Context context)
    {
        this.context = context;
        settings = AppSettings.getInstance();
        settings.init(context);
    }

    public void show()
    {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.rate_dialog);
        dialog.setCancelable(true);

        final TextView title = (TextView) dialog.findViewById(R.id.rate_dialog_title);
        final TextInputLayout text_layout = (TextInputLayout) dialog.findViewById(R.id.rate_dialog_edit_text_layout);
        final TextInputEditText text = (TextInputEditText) dialog.findViewById(R.id.rate_dialog_edit_text);
        final Button dialogButton = (Button) dialog.findViewById(R.id.rate_dialog_button);
        // Until a rating is given, the only button sets the rate-dialog counter to 0 and closes
        // the dialog.
        dialogButton.setOnClickListener(v -> onRemindLater(dialog, v));

        // Moves 0 to 10 px horizontally over 500 ms; CycleInterpolator(2) turns this into two sine
        // cycles swinging between -10 and +10 px around the rest position.
        final TranslateAnimation shakeAnimation = new TranslateAnimation(0f, 10f, 0, 0);
        shakeAnimation.setDuration(500);
        shakeAnimation.setInterpolator(new CycleInterpolator(2.0f));

        final RatingBar rate = (RatingBar) dialog.findViewById(R.id.rate_dialog_ratingbar);
        rate.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> onRatingChanged(dialog, title, text_layout, dialogButton, text, shakeAnimation, ratingBar, rating, fromUser));

        dialog.show();
    }

    private void onRemindLater(Dialog dialog, View v)
    {
        settings.setRateDialogCounter(0);
        dialog.dismiss();
    }

    private void onRatingChanged(Dialog dialog, TextView title, TextInputLayout text_layout, Button dialogButton, TextInputEditText text, TranslateAnimation shakeAnimation, RatingBar ratingBar, float rating, boolean fromUser)
    {
        // Every rating is stored, low ones included, before the branch. The threshold is
        // inclusive: 4.0 opens the store, 3.5 opens the form.
        settings.setRating(rating);
        if (rating >= 4)
        {
            try
            {
                // The store app's scheme is tried first with this app's own package name, then the
                // web listing if no activity handles it.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e)
            {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
            dialog.dismiss();
        } else
        {
            // Only the text field and the button stay visible, so the rating cannot be changed
            // once the form is shown.
            title.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
            text_layout.setVisibility(View.VISIBLE);
            text_layout.requestFocus();

            dialogButton.setText(context.getString(R.string.submit));
            // Replaces the remind-later listener, so from here the button no longer resets the
            // counter.
            dialogButton.setOnClickListener(v -> onSubmitClicked(text, text_layout, shakeAnimation, ratingBar, dialog, v));
        }
    }

    private void onSubmitClicked(TextInputEditText text, TextInputLayout text_layout, TranslateAnimation shakeAnimation, RatingBar ratingBar, Dialog dialog, View v)
    {
        // Empty feedback shakes the field and leaves the dialog open.
        if (TextUtils.isEmpty(text.getText().toString()))
        {
            text_layout.startAnimation(shakeAnimation);
        } else
        {
            // Body layout: the user's text, a blank line, then one "Key: value" line each for the
            // rating, the device build fields and the app settings.
            String body = text.getText().toString() + "\n\n";
            body += "Rating: " + ratingBar.getRating() + "\n";
            body += "Manufacturer: " + Build.MANUFACTURER + "\n";
            body += "Brand: " + Build.BRAND + "\n";
            body += "Product: " + Build.PRODUCT + "\n";
            body += "Model: " + Build.MODEL + "\n";
            body += "Android: " + Build.VERSION.RELEASE + "\n";
            PackageManager pm = context.getPackageManager();
            try
            {
                // If the app's own package info is not found, the trace is printed and the version
                // line is left out of the body.
                PackageInfo pInfo = pm.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                body += "App version: " + pInfo.versionName + "\n";
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            body += "Recording method: " + settings.getRecordingMethod() + "\n";
            body += "Audio Source: " + settings.getAudioSource() + "\n";
            body += "File format: " + settings.getFileFormat() + "\n";
            body += "Delay for incoming: " + String.valueOf(settings.getIncomingDelay()) + "\n";
            body += "Delay for outgoing: " + String.valueOf(settings.getOutgoingDelay()) + "\n";
            body += "Storage: " + settings.getStoragePath() + "\n";

            // Appends one "REC:" line for each entry InstalledApps.findPackages returns for this
            // package-name prefix.
            List<String> recList = InstalledApps.findPackages(pm, "polis.app.callrecorder");

            for (String s: recList)
            {
                body += "\nREC: " + s;
            }

            // ACTION_SENDTO with bare "mailto:" data limits the chooser to email apps; recipient,
            // subject and body go in as extras.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Call Recorder improvements");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            try
            {
                // The dialog closes only once the chooser has started; if no activity can take it,
                // the exception is swallowed and the form stays open.
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.share)));
                dialog.dismiss();
            } catch (ActivityNotFoundException ex)
            {

            }

        }
    }
}
