package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

/**
 * Screen that hosts the passcode settings.
 */
public class PasscodeSettingsActivity extends AppCompatActivity {

    /**
     * Hosts PasscodeSettingsFragment in content_main_general. The setup, change and settings
     * fragments are all later placed in that same container, and a re-created screen keeps the one
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance();
        settings.init(this.getApplicationContext());
        // Set Theme
        if (settings.isDarkTheme()) {
            // The dark theme must be set before super.onCreate so the inflated layout picks it up.
            this.setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.passcode));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigateBack(v);
            }
        });

        // A re-created screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main_general, new PasscodeSettingsFragment())
                    .commit();
    }

    private void onNavigateBack(View v) {
        this.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's home item closes the whole screen rather than stepping back through
            // the passcode fragments.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
