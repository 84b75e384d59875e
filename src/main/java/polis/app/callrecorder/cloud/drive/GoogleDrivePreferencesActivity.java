package polis.app.callrecorder.cloud.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

public class GoogleDrivePreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView, so settings are
        // initialised first.
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(getApplicationContext());
        if (appSettings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);

        //create general settings view
        setContentView(R.layout.activity_general);

        //setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);

        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().a(true);
        }

        // The toolbar navigation icon acts like the system back button.
        toolbar.setNavigationOnClickListener(this::goBack);

        getSupportFragmentManager().beginTransaction().a(R.id.content_main_general, new GoogleDrivePreferencesFragment()).b();
    }

    private void goBack(View view) {
        onBackPressed();
    }

    public static class GoogleDrivePreferencesFragment extends PreferenceFragmentCompat {

        private static final String TAG = "GoogleDrive!!!";
        private static final int REQUEST_CODE_SIGN_IN = 100;

        private Preference linkPreference, syncPreference, wifiOnlyPreference, deleteUploadedPreference;

        private GoogleSignInClient signInClient;
        private DriveResourceClient driveResourceClient;
        private DriveFolder driveFolderRef;
        AppSettings settings;
        private ProgressDialog progressDialog;

        @Override
        public void a(Bundle savedInstance) {
            super.a(savedInstance);

            e(R.xml.google_drive_preferances);

            settings = AppSettings.getInstance();
            settings.init(l());

            // restore the Drive client for an already linked account
            if (settings.isGoogleDriveLinked()) {
                // loadSignInAccount does not wait for this sign-in result. It builds the client
                // from the last signed-in account, and leaves it null when there is none.
                startSignIn();
                loadSignInAccount();
            }

            linkPreference = findPreference("google_drive_link");
            linkPreference.setOnPreferenceClickListener(pref -> onDriveLinkClicked(pref));

            syncPreference = findPreference("google_drive_sync");
            syncPreference.setOnPreferenceClickListener(pref -> onSyncClicked(pref));

            wifiOnlyPreference = findPreference("google_drive_wifi_only");

            deleteUploadedPreference = findPreference("google_drive_delete_uploaded_records");
        }

        private boolean onDriveLinkClicked(Preference preference) {
            // signInClient is only assigned in startSignIn, which runs on creation whenever the
            // account is linked. Unlinking also cancels scheduled Drive sync.
            if (settings.isGoogleDriveLinked()) {
                settings.setGoogleDriveLinked(false);
                signInClient.b();
                settings.setGoogleDriveAccount(null);
                linkPreference.c(a(R.string.login));
                linkPreference.a(a(R.string.google_drive_link));
                syncPreference.a(false);
                wifiOnlyPreference.a(false);
                deleteUploadedPreference.a(false);
                GCMService.cancelDriveSync(l());
            } else
                startSignIn();

            // Returning false leaves the click unconsumed by this listener.
            return false;
        }

        private boolean onSyncClicked(Preference preference) {
            startUploadThread();
            return false;
        }

        private void startUploadThread() {
            // Not cancelable, so the user cannot close it by hand. Its max is the record count and
            // progress counts records visited: with 3 records it shows 1, 2, 3. It is dismissed
            // once every Drive query has been issued, which can be before the uploads finish.
            progressDialog = new ProgressDialog(n());
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();

            // The record loop runs off the UI thread. Only the dismissal is posted back to it.
            new Thread(() -> runUploadInBackground()).start();
        }

        private void runUploadInBackground() {
            uploadPendingRecords();
            n().runOnUiThread(() -> dismissProgress());
        }

        private void dismissProgress() {
            progressDialog.dismiss();
        }

        /**
         * Every record in the database is checked, whatever its upload status. A file whose name
         * already exists in the Drive folder is skipped, so syncing again creates no duplicates.
         */
        private void uploadPendingRecords() {
            List<Recording> records = new ArrayList<>();
            RecordingDatabase db = new RecordingDatabase(l());
            records.addAll(db.getRecords());
            progressDialog.setMax(records.size());
            int i = 0;

            for (Recording recording : records) {
                ++i;
                progressDialog.setProgress(i);

                File file = new File(recording.getFilePath());
                final String fileName = file.getName();

                Query query = new Query.Builder()
                        .addFilter(Filters.a(SearchableField.a, fileName))
                        .build();

                // Needs the folder id stored by onFolderQueryResult or saveFolderId after sign-in.
                driveFolderRef = DriveId.decodeFromString(settings.getGoogleDriveFolderId()).asDriveFolder();

                // Listeners registered with the activity run on the main thread and are removed
                // when it stops.
                driveResourceClient
                        .queryChildren(driveFolderRef, query)
                        .addOnSuccessListener(n(), result -> onFileQueryResult(fileName, file, recording, result))
                        .addOnFailureListener(n(), new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Logger.log(TAG, "file for upload: " + fileName);
                            }
                        });
            }

            db.close();
        }

        private void onFileQueryResult(String fileName, File file, Recording recording, MetadataBuffer result) {
            if (result.getCount() > 0)

                Logger.log(TAG, "!!!!!!file already exists with name: " + fileName);

            else {
                uploadFile(file, recording);
                Logger.log(TAG, "file for upload: " + fileName);
            }

            result.a();
        }

        /**
         * With no Drive client the upload is skipped and the recording keeps its status.
         */
        public void uploadFile(File localFile, Recording recording) {
            if (driveResourceClient == null)
                return;

            final Task<DriveContents> createContentsTask
                    = driveResourceClient.createContents();

            // The write step runs only after createContents has completed, so getResult in
            // writeContentsAndCreateFile does not block.
            Tasks.a(createContentsTask)
                    .continueWithTask(task ->
                            writeContentsAndCreateFile(createContentsTask, localFile, task))
                    .addOnSuccessListener(success ->
                            onFileUploaded(localFile, recording, success))
                    .addOnFailureListener(failure ->
                            logUploadFailure(failure));
        }

        /**
         * Copies the local file in 1024-byte chunks. A read error is only printed, and the Drive
         * file is still created with whatever bytes were written before it.
         */
        private Task<DriveFile> writeContentsAndCreateFile(Task<DriveContents> createContentsTask, File localFile, Task task) {
            // Resolved again here because this runs later than the query that chose to upload.
            DriveFolder driveFolder = DriveId.decodeFromString(settings.getGoogleDriveFolderId()).asDriveFolder();
            DriveContents driveContents = createContentsTask.getResult();
            OutputStream outputStream = driveContents.getOutputStream();

            try (FileInputStream inputStream = new FileInputStream(localFile)) {
                byte[] buf = new byte[1024];

                int bytesRead;

                while ((bytesRead = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, bytesRead);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The local file name passed here is the value the duplicate query in
            // uploadPendingRecords filters on.
            MetadataChangeSet changeSet =
                    new MetadataChangeSet.Builder()
                            .b(localFile.getName())
                            .a("audio/file")
                            .build();

            return driveResourceClient.createFile(driveFolder, changeSet, driveContents);
        }

        private void onFileUploaded(File localFile, Recording recording, DriveFile success) {
            Logger.log(TAG, "file uploaded to Google Drive and market as uploaded: " + localFile.getName());

            if (l().getApplicationContext() != null) {
                RecordingDatabase db = new RecordingDatabase(l().getApplicationContext());
                recording.setUploadStatus(2); //mark as uploaded
                db.updateRecord(recording); //update db
                db.close();
            }
        }

        private static void logUploadFailure(Exception failure) {
            Logger.log(TAG, "Unable to upload file to Google Drive");
            failure.printStackTrace();
        }

        @Override
        public void onCreatePreferences(Bundle b, String s) {
        }

        /**
         * If no account has signed in, driveResourceClient stays null and uploadFile returns
         * early.
         */
        private void loadSignInAccount() {
            if (GoogleSignIn.getLastSignedInAccount(l()) != null) {
                GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(l());
                driveResourceClient = Drive.getDriveResourceClient(n(), acc);
            }
        }

        private void startSignIn() {
            Logger.log(TAG, "Start sign in");
            signInClient = buildSignInClient();
            // The result comes back through onActivityResult under REQUEST_CODE_SIGN_IN.
            startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }

        private GoogleSignInClient buildSignInClient() {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.f)
                            .requestScopes(Drive.b)
                            .build();
            return GoogleSignIn.getClient(l(), signInOptions);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Other request codes are ignored. A cancelled or failed sign-in changes no settings.
            switch (requestCode) {
                case REQUEST_CODE_SIGN_IN:
                    Logger.log(TAG, "Sign in request code is OK");
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.log(TAG, "Signed in successfully.");
                        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(l());
                        if (googleAccount != null) {
                            driveResourceClient = Drive.getDriveResourceClient(n(), googleAccount);
                            Logger.log(TAG, "signInAccount is not null");
                        }
                        onSignedIn();
                    }
                    break;
            }
        }

        private void onSignedIn() {
            Logger.log(TAG, "Set up google drive...");
            settings.setGoogleDriveLinked(true);
            linkPreference.c(a(R.string.logout));
            linkPreference.a(a(R.string.google_drive_unlink));
            syncPreference.a(true);
            wifiOnlyPreference.a(true);
            deleteUploadedPreference.a(true);
            // The app folder id is stored later, asynchronously, by onFolderQueryResult or
            // saveFolderId.
            driveResourceClient.a().addOnSuccessListener(n(), folder -> onAppFolderReady(folder));
        }

        private void onAppFolderReady(DriveFolder folder) {
            queryAppFolder(folder);
        }

        /**
         * Looks for an existing "CallRecorder" folder by name and folder MIME type. A failed query
         * falls back to creating one.
         */
        private void queryAppFolder(DriveFolder parent) {

            Logger.log(TAG, "!!! Check if CallRecorder already exists in google drive");
            Query query = new Query.Builder()
                    .addFilter(
                            Filters.a(
                                    Filters.a(
                                            SearchableField.a,
                                            "CallRecorder"),
                                    Filters.a(
                                            SearchableField.b,
                                            "application/vnd.google-apps.folder"),
                                    Filters.a(
                                            SearchableField.c,
                                            false)))
                    .build();

            driveResourceClient
                    .queryChildren(parent, query)
                    .addOnSuccessListener(n(), result -> onFolderQueryResult(result))
                    .addOnFailureListener(n(), new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            createAppFolder();
                            // Folder creation is asynchronous, so this log shows the id stored
                            // before creation, not the new one.
                            Logger.log(TAG, "folder CallRecorder created with id: " + settings.getGoogleDriveFolderId());
                        }
                    });
        }

        private void onFolderQueryResult(MetadataBuffer result) {
            if (result.getCount() > 0) {
                // When several folders match, the first one is used.
                settings.setGoogleDriveFolderId(result.get(0).getDriveId().c());
                Logger.log(TAG, "!!!!!!folder CallRecorder already exists with id: " + settings.getGoogleDriveFolderId());
            } else {
                createAppFolder();
                // Folder creation is asynchronous, so this log shows the id stored before
                // creation, not the new one.
                Logger.log(TAG, "folder CallRecorder created with id: " + settings.getGoogleDriveFolderId());
            }
            result.a();
        }

        private void createAppFolder() {
            driveResourceClient.a()
                    .continueWithTask(task -> createFolderRequest(task))
                    .addOnSuccessListener(n(), folder -> saveFolderId(folder))
                    .addOnFailureListener(n(), exception -> logFolderCreateFailure(exception));
        }

        /**
         * The task comes from driveResourceClient.a(), the same call onSignedIn uses for the
         * search, so the new folder is created under the parent that was searched.
         */
        private Task<DriveFolder> createFolderRequest(Task task) {
            DriveFolder parentFolder = (DriveFolder) task.getResult();
            MetadataChangeSet changeSet =
                    new MetadataChangeSet.Builder()
                            .b("CallRecorder")
                            .a("application/vnd.google-apps.folder")
                            .build();

            return driveResourceClient.createFolder(parentFolder, changeSet);
        }

        private void saveFolderId(DriveFolder driveFolder) {
            // This string is later decoded with DriveId.decodeFromString before each upload.
            settings.setGoogleDriveFolderId(driveFolder.getDriveId().c());
            Logger.log(TAG, "Folder created!!!");
        }

        private static void logFolderCreateFailure(Exception exception) {
            Logger.log(TAG, "Unable to create folder");
            exception.printStackTrace();
        }
    }
}
