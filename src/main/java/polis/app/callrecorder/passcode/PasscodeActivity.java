/*
 * Gatekeeper launched before the main screen: when the stored passcode has exactly four characters
 * it shows the toolbar layout with a PasscodeUnlockFragment, which opens MainActivity only after a
 * correct entry. Otherwise it forwards straight to MainActivity and closes itself. An empty stored
 * passcode is how the settings screens turn the lock off, so that case takes the second path.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

/**
 * A login screen that offers to enter a pin to access the application
 */
public class PasscodeActivity extends AppCompatActivity {

    AppSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        settings = AppSettings.getInstance();
        // The singleton is initialised with the application context before any of its values are
        // read below.
        settings.init(getApplicationContext());
        if (settings.getPasscode().length() == 4) {
            // Set Theme
            if(settings.isDarkTheme()) {
                // The theme must be set before super.onCreate and setContentView, or the inflated
                // views would keep the default theme.
                this.setTheme(R.style.AppThemeDark);
            }
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_general);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
            toolbar.setTitle(getString(R.string.app_name));
            setSupportActionBar(toolbar);
            if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavigateBack(v);
                }
            });

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main_general, new PasscodeUnlockFragment())
                    .commit();


        } else {
            super.onCreate(savedInstanceState);
            openMainActivity();
        }
    }

    private void onNavigateBack(View v) {
        this.onBackPressed();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
