/*
 * Hosts the storage screen. It applies the dark theme from AppSettings before super.onCreate and
 * sets up a toolbar whose navigation button acts as back. It also offers refreshStorage so other
 * code can make it reload the storage statistics.
 */
package polis.app.callrecorder.storage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class StorageActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppSettings settings = AppSettings.getInstance();
		settings.init(getApplicationContext());

		if (settings.isDarkTheme()) {
			setTheme(R.style.AppThemeDark);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.storage_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.storage));

		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StorageActivity.this.onBackPressed();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This casts the fragment found under storage_fragment, so the layout must hold a
	 * StorageFragment with that id.
	 */
	public void refreshStorage() {
		((StorageFragment) getSupportFragmentManager().findFragmentById(R.id.storage_fragment)).loadStorageInfo();
	}
}
