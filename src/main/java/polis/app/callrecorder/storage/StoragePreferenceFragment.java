/*
 * Builds the storage preference list and handles its switches and buttons: removable storage,
 * hiding recordings from the media player, importing, automatic deletion after a number of days,
 * and deleting old recordings at once. Helper listener classes call back into the package-private
 * methods here. Every change to the storage directory ends with refreshStorageScreen, which
 * requires the host to be a StorageActivity. For automatic deletion, the stored day count, the
 * switch title, the boot receiver's enabled state and the cleanup schedule are kept in step.
 */
package polis.app.callrecorder.storage;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class StoragePreferenceFragment extends PreferenceFragmentCompat implements StorageCallback {
	private AppSettings settings;
	private SwitchPreferenceCompat removableStoragePreference;
	private SwitchPreferenceCompat autoDeletePreference;
	/**
	 * Filled from StorageUtils in onCreate. Index 1 is taken as the removable volume by
	 * applyStorageChoice.
	 */
	private ArrayList<String> storagePaths = new ArrayList<>();

	private void refreshStorageScreen() {
		((StorageActivity) getActivity()).refreshStorage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = AppSettings.getInstance();
		settings.init(getActivity());

		addPreferencesFromResource(R.xml.storage_preferances);

		removableStoragePreference = (SwitchPreferenceCompat) findPreference("removable_storage");
		SwitchPreferenceCompat hideFromMediaPref = (SwitchPreferenceCompat) findPreference("hide_from_media_player");
		autoDeletePreference = (SwitchPreferenceCompat) findPreference("auto_delete_recordings");

		storagePaths.addAll(StorageUtils.getStoragePaths(getContext()));

		// The switch is shown only when a second path exists, which keeps storagePaths.get(1) in
		// range.
		removableStoragePreference.setVisible(storagePaths.size() > 1);
		removableStoragePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().contentEquals("true")) {
					// the confirmation dialog applies the change
					showUninstallWarning();
					// Returning false leaves the switch off. The positive dialog button then
					// checks it, and cancelling resets the storage path instead.
					return false;
				} else {
					// Switching off goes back to the default path, then sets up the directory at
					// that path.
					settings.resetStoragePath();
					settings.updateStorageDirectory(settings.getStoragePath());
					refreshStorageScreen();
					return true;
				}
			}
		});

		hideFromMediaPref.setOnPreferenceClickListener(new HideFromMediaClickListener(this));

		Preference importPreference = findPreference("import_recordings");
		importPreference.setOnPreferenceClickListener(new ImportClickListener(this));

		autoDeletePreference = (SwitchPreferenceCompat) findPreference("auto_delete_recordings");

		// A stored count of, say, 30 makes the title read the delete-automatically label followed
		// by " > 30".
		if (settings.getAutoDeleteDays() > 0) {
			autoDeletePreference.setTitle(getString(R.string.delete_automatically) + " > " + String.valueOf(settings.getAutoDeleteDays()));
		}

		autoDeletePreference.setOnPreferenceChangeListener(new StoragePreferenceChangeListener(this));

		Preference deleteOldPreference = findPreference("delete_old_recordings");

		deleteOldPreference.setOnPreferenceClickListener(new DeleteOldClickListener(this));
	}

	/**
	 * Re-applies the current storage directory so the media-player visibility setting takes
	 * effect, then reloads the statistics.
	 */
	boolean applyHideFromMediaPlayer(Preference preference) {
		settings.updateStorageDirectory(settings.getStoragePath());
		refreshStorageScreen();
		return true;
	}

	boolean startImport(Preference preference) {
		// A second job is not started while an import is already running, so repeated taps do
		// nothing.
		if (!NotificationHelper.isImportRunning()) {
			NotificationHelper h = NotificationHelper.getInstance();
			h.init(getContext());
			h.startImport(getContext());
		}

		return true;
	}

	boolean onAutoDeleteChanged(Preference preference, Object value) {
		if (value.toString().contentEquals("true")) {
			// Returning true shows the switch as on while the day dialog is open. Cancelling, or
			// entering a count that is not positive, unchecks it again.
			showCleanDaysDialog();
		} else {
			// Switching off ends automatic deletion as a day count of 0 does.
			setBootReceiverState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			settings.setAutoDeleteDays(0);
			autoDeletePreference.setTitle(getString(R.string.delete_automatically));
		}

		return true;
	}

	boolean startDeleteOldRecordings(Preference preference) {
		// Like startImport, this does not start a second deletion while one is already running.
		if (!NotificationHelper.isDeleteRunning()) {
			NotificationHelper h = NotificationHelper.getInstance();
			h.init(getContext());
			h.startDeleteOldRecordings(getContext());
		}

		return true;
	}

	private void showUninstallWarning() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
		builder.setMessage(getContext().getString(R.string.deleted_recordings_if_uninstall))
				.setTitle(getContext().getString(R.string.use_removable_storage)).setCancelable(true)
				.setPositiveButton(getContext().getString(R.string.rateOk), new MoveStorageConfirmListener(this))
				.setNegativeButton(getContext().getString(R.string.cancel), new MoveStorageCancelListener(this));

		android.support.v7.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	void onConfirmMoveStorage(DialogInterface di, int i) {
		applyStorageChoice(true);
	}

	void onCancelMoveStorage(DialogInterface di, int i) {
		applyStorageChoice(false);
	}

	@Override
	public void applyStorageChoice(boolean isRemovable) {
		if (isRemovable) {
			removableStoragePreference.setChecked(true);
			settings.updateStorageDirectory(storagePaths.get(1) + "/CallRecorder/");
			settings.setStoragePath(storagePaths.get(1) + "/CallRecorder/");
		} else {
			settings.resetStoragePath();
			settings.updateStorageDirectory(settings.getStoragePath());
		}

		refreshStorageScreen();
	}

	private void showCleanDaysDialog() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
		builder.setTitle(R.string.number_of_days);

		// Passing getView() as parent with attachToRoot false gives the inflated layout its layout
		// params without adding it to the fragment's views.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.storage_set_clean_days_dialog, (ViewGroup) getView(), false);
		EditText removeInput = view.findViewById(R.id.edit_text_input_clean_storage_deys);

		builder.setView(view);

		builder.setPositiveButton(android.R.string.ok, new StorageDialogTextClickListener(this, removeInput));

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoDeletePreference.setChecked(false);
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Empty or non-numeric input becomes 0. An entry of "7" enables the boot receiver, sets the
	 * title to the label followed by " > 7" and schedules the cleanup. A count of 0 or less
	 * disables the receiver and unchecks the switch. In every case the parsed number is stored as
	 * the day count.
	 */
	void saveCleanDays(EditText removeInput, DialogInterface di, int i) {
		di.dismiss();

		int newRemoveInt = 0;

		if (!removeInput.getText().toString().equals("")) {
			try {
				newRemoveInt = Integer.valueOf(removeInput.getText().toString());
			} catch (NumberFormatException ex) {
				newRemoveInt = 0;
			}
		}

		if (newRemoveInt > 0) {
			setBootReceiverState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
			autoDeletePreference.setTitle(getString(R.string.delete_automatically) + " > " + String.valueOf(newRemoveInt));
			AutoCleanManager.INSTANCE.schedule(getContext());
		} else {
			setBootReceiverState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			autoDeletePreference.setChecked(false);
		}

		settings.setAutoDeleteDays(newRemoveInt);
	}

	private void setBootReceiverState(int state) {
		ComponentName receiver = new ComponentName(getActivity().getApplicationContext(), DeviceBootReceiver.class);
		// DONT_KILL_APP keeps the app process running while the receiver's enabled state changes.
		getActivity().getPackageManager().setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {

	}
}
