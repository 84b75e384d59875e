/*
 * Hosts the screen that asks whether to keep a finished call recording, showing one fragment per
 * recording id taken from the launching intent. The first fragment is placed without a back-stack
 * entry. Each later intent delivered to the running activity pushes a new fragment onto the back
 * stack, so the back key walks back through earlier recordings before closing the screen.
 */
package polis.app.callrecorder.notification.keeprec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class KeepRecordActivity extends AppCompatActivity {

    AppSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("KeepRec", "??? ONCREATE CALLED");
        super.onCreate(savedInstanceState);

        settings = AppSettings.getInstance();
        settings.init(this.getApplicationContext());

        // A missing extra yields -1 as the recording id.
        long callRecordId = this.getIntent().getLongExtra("call_recording_id", -1);

        // The theme is set before setContentView so the inflated layout picks up the dark styles.
        if(settings.isDarkTheme()) {
            Logger.log("KeepRec", "Set dark theme");
            setTheme(R.style.PlayerDarkTheme);
        }

        setContentView(R.layout.activity_keep_record);

        // A re-created screen gets its fragments back from the fragment manager.
        if (savedInstanceState != null)
            return;
        KeepRecordFragment fragment = new KeepRecordFragment(settings, callRecordId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(R.id.keep_record_main_relative_layout, fragment);
        transaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log("KeepRec", "??? onNewIntent CALLED");
        long callRecordId = intent.getLongExtra("call_recording_id", -1);

        KeepRecordFragment fragment = new KeepRecordFragment(settings, callRecordId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.keep_record_main_relative_layout, fragment);
        // The recording id becomes the name of the back-stack entry.
        transaction.addToBackStack(String.valueOf(callRecordId));
        super.onPostResume();
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The first fragment has no back-stack entry, so an empty stack means back closes the
        // activity; otherwise only the most recently pushed recording is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
