/*
 * Shows an info screen whose toolbar back arrow acts like the Back key, hosting a preference
 * fragment that puts the app version under the "about" entry. When logging is enabled, the
 * fragment adds a LOG section with two entries. One appends device details and current recording
 * settings to a log file at the external storage root, then offers that file as an email
 * attachment. The other deletes the file. Both log actions reach the same file by rebuilding the
 * same path, so the send action recreates the file after a clean.
 */
package polis.app.callrecorder.info;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class InfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //theme
        AppSettings appSettings = AppSettings.getInstance();
        // init runs before isDarkTheme is read, so the setting is taken from the loaded settings.
        appSettings.init(getApplicationContext());
        if (appSettings.isDarkTheme()) {
            Logger.log("InforActivity: ", "Set dark theme");
            // The theme is set before super.onCreate and setContentView, because views inflated
            // before setTheme would keep the default theme.
            this.setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.info));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(this::navigateBack);

        // The fragment is swapped into the container on each onCreate, which leaves only one
        // InfoFragment in it at a time.
        getFragmentManager().beginTransaction().replace(R.id.content_main_general, new InfoFragment()).commit();
    }

    public static class InfoFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.info_preferances);

            final PackageManager pm = getActivity().getPackageManager();
            // pInfo stays null if the package lookup fails, and it is passed on to sendLog as it
            // stands.
            PackageInfo pInfo = null;
            try {
                pInfo = pm.getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
                Preference preference = getPreferenceScreen().findPreference("about");
                // The summary shows the versionName of this app's own package, looked up with
                // flags 0.
                preference.setSummary(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            AppSettings appSettings = AppSettings.getInstance();
            appSettings.init(getActivity().getApplicationContext());

            //log tools are shown only when logging is enabled
            if (Logger.config.isEnabled()) {
                PreferenceCategory inlinePrefCat = new PreferenceCategory(getActivity());
                inlinePrefCat.setTitle("LOG");
                getPreferenceScreen().addPreference(inlinePrefCat);
                final Preference performDialog = new Preference(getActivity());
                performDialog.setTitle("Send LOG to developer");
                getPreferenceScreen().addPreference(performDialog);

                // The lambda needs an effectively final variable, and pInfo is reassigned inside
                // the try, so it is copied first.
                final PackageInfo finalPInfo = pInfo;
                performDialog.setOnPreferenceClickListener(preference -> sendLog(finalPInfo, appSettings, pm, preference));
                final Preference cleanLog = new Preference(getActivity());
                cleanLog.setTitle("Clean Log file");
                getPreferenceScreen().addPreference(cleanLog);
                cleanLog.setOnPreferenceClickListener(InfoActivity.InfoFragment::clearLog);
            }

        }


        /**
         * The report is built as "Key: value\n" lines, for example "Model: X\n", and each matching
         * package then adds "\nREC: name". It always returns true, so the click counts as handled
         * even when no email is started.
         */
        private boolean sendLog(PackageInfo finalPInfo, AppSettings appSettings, PackageManager pm, Preference preference) {
            String DeviceInfo = "";
            DeviceInfo += "Manufacturer: " + Build.MANUFACTURER + "\n";
            DeviceInfo += "Brand: " + Build.BRAND + "\n";
            DeviceInfo += "Product: " + Build.PRODUCT + "\n";
            DeviceInfo += "Model: " + Build.MODEL + "\n";
            DeviceInfo += "Android: " + Build.VERSION.RELEASE + "\n";
            try {
                // If the version lookup failed, finalPInfo is null and the exception is caught
                // here, so the report skips the version line and the rest is still built.
                DeviceInfo += "App version: " + finalPInfo.versionName + "\n";
            } catch (Exception e) {
                e.printStackTrace();
            }
            DeviceInfo += "Recording method: " + appSettings.getRecordingMethod() + "\n";
            DeviceInfo += "Audio Source: " + appSettings.getAudioSource() + "\n";
            DeviceInfo += "File format: " + appSettings.getFileFormat() + "\n";
            DeviceInfo += "Delay for incoming: " + appSettings.getIncomingDelay() + "\n";
            DeviceInfo += "Delay for outgoing: " + appSettings.getOutgoingDelay() + "\n";
            DeviceInfo += "Storage: " + appSettings.getStoragePath() + "\n";

            //List of the REC apps
            List<String> listOfREC = InstalledApps.findPackages(pm, "polis.app.callrecorder");
            for (String s : listOfREC)
                DeviceInfo += "\nREC: " + s;
            //List of the KEY apps
            if (pm.getLaunchIntentForPackage("polis.app.callrecorder.pro") != null) {
                List<String> listOfKey = InstalledApps.findPackages(pm, "polis.app.callrecorder.pro");
                for (String s : listOfKey)
                    DeviceInfo += "\nKEY: " + s;
            }
            File outFile;
            outFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "call_recorder.log");
            if (!outFile.exists())
                try {
                    outFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            try {
                try {
                    // The writer opens in append mode, so each send adds another device block
                    // after earlier log content and does not overwrite it.
                    try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(outFile, true))) {
                        bufferedWriter.append("InforActivity: " + "\n" + DeviceInfo);
                        bufferedWriter.newLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //SendLog
            Intent SendIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "support@app-developer.example", null));
            SendIntent.putExtra(Intent.EXTRA_SUBJECT, "Call Recorder - LOG");
            SendIntent.putExtra(Intent.EXTRA_TEXT, "LOG file is attached");

            // The chooser is only started if the file exists, so when creation and writing both
            // fail, nothing is sent.
            if (outFile.exists()) {
                SendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outFile));
                startActivity(Intent.createChooser(SendIntent, "Send email..."));
                Logger.log("LOG", "started sending email");
            }
            return true;
        }

        private static boolean clearLog(Preference preference) {
            // This path must match the one in sendLog, or cleaning would leave the sent file in
            // place.
            File outFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "call_recorder.log");
            if (outFile.exists())
                try {
                    outFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            // The listener returns false, so the click is reported as not handled even after the
            // file is deleted.
            return false;
        }
    }

    /**
     * The toolbar navigation listener routes here, so the up arrow behaves exactly like the Back
     * key.
     */
    private void navigateBack(View view) {
        onBackPressed();
    }
}
