/*
 * Sets up the main screen. It applies the dark theme if chosen, shows the toolbar and the
 * recordings fragment, and on a fresh start asks for missing permissions and counts the start
 * toward the rate dialog. The settings menu entry opens SettingsActivity. AppSettings is
 * initialised first because every later step reads it.
 */
package polis.app.callrecorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.recordings.RecordingsFragment;
import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.RateDialog;
import polis.app.callrecorder.unlimited.R;

/**
 * The main screen: the recordings list under the toolbar, with the settings in the menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * What recording calls and looking up their contacts need.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * Starts counted before the rate dialog shows; it then shows on every start until the user
     * rates or picks "later", which starts the count again.
     */
    private static final int RATE_DIALOG_STARTS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The shared settings must be initialised before isDarkTheme or any other getter is read
        // below.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        // The theme must be set before super.onCreate so the views are inflated with it.
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);

        // A re-created screen gets its fragment back from the fragment manager and is no new start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, new RecordingsFragment())
                    .commit();
            requestMissingPermissions();
            countStart(settings);
        }
    }

    /**
     * Collects only the permissions not yet granted, so the system dialog never asks again for one
     * the user already gave; when all are granted, no request is made at all.
     */
    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // toArray(new String[0]) yields an array sized to the list, e.g. three missing
            // permissions give a three-element request.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    /**
     * Counts the start while no rating was given and asks for one once enough starts are counted.
     */
    private void countStart(AppSettings settings) {
        // Any rating above 0 means the user has rated, so starts are no longer counted and the
        // dialog never shows from here again.
        if (settings.getRating() > 0) {
            return;
        }
        // The counter is stored before the check. With RATE_DIALOG_STARTS at 10, the tenth fresh
        // start (counter 10) shows the dialog, and since the counter only grows here, every later
        // start (11, 12, ...) shows it too.
        int starts = settings.getRateDialogCounter() + 1;
        settings.setRateDialogCounter(starts);
        if (starts >= RATE_DIALOG_STARTS) {
            new RateDialog(this).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Items other than settings are left to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
