package polis.app.callrecorder.storage;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

/**
 * Storage settings: location (internal or removable), hiding from the media player, import, manual
 * and automatic deletion of old recordings.
 */
public class StoragePreferenceFragment extends g implements StorageCallback {
	private AppSettings settings;
	private SwitchPreferenceCompat removableStoragePreference;
	private SwitchPreferenceCompat autoDeletePreference;
	private ArrayList<String> storagePaths = new ArrayList<>();

	private void refreshStorageScreen() {
		((StorageActivity) n()).refreshStorage();
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		settings = AppSettings.getInstance();
		settings.init(n());

		e(R.xml.storage_preferances);

		removableStoragePreference = (SwitchPreferenceCompat) a("removable_storage");
		SwitchPreferenceCompat hideFromMediaPref = (SwitchPreferenceCompat) a("hide_from_media_player");
		autoDeletePreference = (SwitchPreferenceCompat) a("auto_delete_recordings");

		// applyStorageChoice(true) reads index 1, so the removable option only makes sense when a
		// second storage path exists.
		storagePaths.addAll(StorageUtils.getStoragePaths(l()));

		removableStoragePreference.b(storagePaths.size() > 1);
		removableStoragePreference.a(new Preference.c() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Switching on returns false so the switch stays off. Confirming the dialog then
				// sets it and moves the path.
				if (newValue.toString().contentEquals("true")) {
					// the confirmation dialog applies the change
					showUninstallWarning();
					return false;
				} else {
					// The path is reset first so updateStorageDirectory receives the default
					// location.
					settings.resetStoragePath();
					settings.updateStorageDirectory(settings.getStoragePath());
					refreshStorageScreen();
					return true;
				}
			}
		});

		hideFromMediaPref.a(preference -> resetStorage(preference));

		Preference importPreference = a("import_recordings");
		importPreference.a(preference -> ensureNotificationAccess(preference));

		autoDeletePreference = (SwitchPreferenceCompat) a("auto_delete_recordings");

		// A day count appears in the summary only when it is above 0.
		if (settings.getAutoDeleteDays() > 0) {
			autoDeletePreference.c(a(R.string.delete_automatically) + " > " + String.valueOf(settings.getAutoDeleteDays()));
		}

		autoDeletePreference.a((preference, value) -> onAutoDeleteChanged(preference, value));

		Preference deleteOldPreference = a("delete_old_recordings");

		deleteOldPreference.a(preference -> ensureNotificationPolicy(preference));
	}

	private boolean resetStorage(Preference preference) {
		settings.updateStorageDirectory(settings.getStoragePath());
		refreshStorageScreen();
		return true;
	}

	/**
	 * An import starts only when none is running, so repeated taps do not start a second one.
	 */
	private boolean ensureNotificationAccess(Preference preference) {
		if (!NotificationHelper.isImportRunning()) {
			NotificationHelper h = NotificationHelper.getInstance();
			h.init(l());
			h.startImport(l());
		}

		return true;
	}

	private boolean onAutoDeleteChanged(Preference preference, Object value) {
		if (value.toString().contentEquals("true")) {
			showCleanDaysDialog();
		} else {
			autoDeletePreference.c(a(R.string.delete_automatically));
		}

		return true;
	}

	/**
	 * Deletion of old recordings starts only when none is running, so repeated taps do not start
	 * it twice.
	 */
	private boolean ensureNotificationPolicy(Preference preference) {
		if (!NotificationHelper.isDeleteRunning()) {
			NotificationHelper h = NotificationHelper.getInstance();
			h.init(l());
			h.startDeleteOldRecordings(l());
		}

		return true;
	}

	private void showUninstallWarning() {
		android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(l());
		builder.b(l().getString(R.string.deleted_recordings_if_uninstall))
				.a(l().getString(R.string.use_removable_storage)).a(true)
				.a(l().getString(R.string.rateOk), (di, i) -> onConfirmMoveStorage(di, i))
				.c(l().getString(R.string.cancel), (di, i) -> onCancelMoveStorage(di, i));

		android.support.v7.app.d alertDialog = builder.b();
		alertDialog.show();
	}

	private void onConfirmMoveStorage(DialogInterface di, int i) {
		applyStorageChoice(true);
	}

	/**
	 * Cancelling also resets to the default path, the same as switching the option off.
	 */
	private void onCancelMoveStorage(DialogInterface di, int i) {
		applyStorageChoice(false);
	}

	/**
	 * true stores under the second path plus "/CallRecorder/", e.g. "/storage/X" becomes
	 * "/storage/X/CallRecorder/". false restores the default path. Both refresh the storage
	 * screen.
	 */
	@Override
	public void applyStorageChoice(boolean isRemovable) {
		if (isRemovable) {
			removableStoragePreference.f(true);
			settings.updateStorageDirectory(storagePaths.get(1) + "/CallRecorder/");
			settings.setStoragePath(storagePaths.get(1) + "/CallRecorder/");
		} else {
			settings.resetStoragePath();
			settings.updateStorageDirectory(settings.getStoragePath());
		}

		refreshStorageScreen();
	}

	private void showCleanDaysDialog() {
		android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(l());
		builder.a(R.string.number_of_days);

		View view = LayoutInflater.from(l()).inflate(R.layout.storage_set_clean_days_dialog, (ViewGroup) v(), false);
		EditText removeInput = view.findViewById(R.id.edit_text_input_clean_storage_deys);

		builder.b(view);

		builder.a(android.R.string.ok, (di, i) -> saveCleanDays(removeInput, di, i));

		builder.b(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling turns the auto-delete switch back off.
				autoDeletePreference.f(false);
				dialog.cancel();
			}
		});

		builder.c();
	}

	/**
	 * Empty or non-numeric input counts as 0. A positive count enables the boot receiver, shows
	 * the days in the summary and schedules cleaning. Otherwise the receiver is disabled and the
	 * switch turned off. Example: "7" gives "… > 7".
	 */
	private void saveCleanDays(EditText removeInput, DialogInterface di, int i) {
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
			ComponentName receiver = new ComponentName(n().getApplicationContext(), DeviceBootReceiver.class);
			// DONT_KILL_APP keeps the running process alive while the receiver state changes.
			n().getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			autoDeletePreference.c(a(R.string.delete_automatically) + " > " + String.valueOf(newRemoveInt));
			AutoCleanManager.INSTANCE.schedule(l());
		} else {
			ComponentName receiver = new ComponentName(n().getApplicationContext(), DeviceBootReceiver.class);
			n().getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			autoDeletePreference.f(false);
		}

		// The value is stored in every case, so 0 records that auto delete is off.
		settings.setAutoDeleteDays(newRemoveInt);
	}

	@Override
	public void a(Bundle bundle, String s) {

	}
}
