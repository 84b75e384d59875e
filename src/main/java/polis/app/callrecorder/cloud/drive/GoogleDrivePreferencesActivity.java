/*
 * Presents a settings screen for linking the app to a Google Drive account and uploading call
 * recordings into a "CallRecorder" folder there. The activity sets the theme and toolbar and hosts
 * the preference fragment, which does all the Drive work. Signing in leads to onSignedIn, which
 * finds or creates the folder and stores its encoded id in AppSettings. Every upload later decodes
 * that id, so the folder must be saved before a sync can place files. Sync runs on a worker thread
 * that queues one Drive title query per recording and uploads only names not already in the
 * folder; each success marks the recording as uploaded in RecordingDatabase.
 */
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

/**
 * Hosts the Drive preference fragment under a toolbar whose navigation button returns to the
 * previous screen.
 */
public class GoogleDrivePreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be chosen before super.onCreate and setContentView inflate any views,
        // so the dark setting is read first.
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

        // The action bar can be absent, so it is checked before the up arrow is shown.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new GoBackClickListener(this));

        // A re-created screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_main_general, new GoogleDrivePreferencesFragment()).commit();
    }

    void goBack(View view) {
        onBackPressed();
    }

    /**
     * Holds the Drive clients and the progress dialog that the sign-in, folder and upload
     * callbacks share; the named listener classes call back into its package-private methods.
     */
    public static class GoogleDrivePreferencesFragment extends PreferenceFragmentCompat {

        private static final String TAG = "GoogleDrive!!!";
        /**
         * Must match the case in onActivityResult, or the sign-in result is ignored.
         */
        private static final int REQUEST_CODE_SIGN_IN = 100;

        private Preference linkPreference, syncPreference, wifiOnlyPreference, deleteUploadedPreference;

        /**
         * Assigned only in startSignIn, which runs before either path that can sign out, so it is
         * set whenever unlinking is possible.
         */
        private GoogleSignInClient signInClient;
        /**
         * Stays null until an account is known; the upload methods return early while it is null.
         */
        private DriveResourceClient driveResourceClient;
        private DriveFolder driveFolderRef;
        AppSettings settings;
        private ProgressDialog progressDialog;

        @Override
        public void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);

            addPreferencesFromResource(R.xml.google_drive_preferances);

            settings = AppSettings.getInstance();
            settings.init(getContext());

            // restore the Drive client for an already linked account
            if (settings.isGoogleDriveLinked()) {
                startSignIn();
                loadSignInAccount();
            }

            linkPreference = findPreference("google_drive_link");
            linkPreference.setOnPreferenceClickListener(new DriveLinkClickListener(this));

            syncPreference = findPreference("google_drive_sync");
            syncPreference.setOnPreferenceClickListener(new SyncClickListener(this));

            wifiOnlyPreference = findPreference("google_drive_wifi_only");

            deleteUploadedPreference = findPreference("google_drive_delete_uploaded_records");
        }

        /**
         * Toggles between unlinking and signing in; returning false leaves the click to the
         * default preference handling.
         */
        boolean onDriveLinkClicked(Preference preference) {
            if (settings.isGoogleDriveLinked()) {
                // Unlinking clears the stored account, disables the dependent preferences and
                // cancels scheduled Drive sync, undoing what onSignedIn enabled.
                settings.setGoogleDriveLinked(false);
                signInClient.signOut();
                settings.setGoogleDriveAccount(null);
                linkPreference.setTitle(getString(R.string.login));
                linkPreference.setSummary(getString(R.string.google_drive_link));
                syncPreference.setEnabled(false);
                wifiOnlyPreference.setEnabled(false);
                deleteUploadedPreference.setEnabled(false);
                GCMService.cancelDriveSync(getContext());
            } else
                startSignIn();

            return false;
        }

        boolean onSyncClicked(Preference preference) {
            startUploadThread();
            return false;
        }

        private void startUploadThread() {
            // The dialog cannot be cancelled, so the user stays on it until the UI-thread runnable
            // posted after the loop runs.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();

            new Thread(new UploadInBackgroundRunnable(this)).start();
        }

        /**
         * Runs on the worker thread. uploadPendingRecords only issues the queries, so the runnable
         * posted afterwards can run before the uploads themselves finish.
         */
        void runUploadInBackground() {
            uploadPendingRecords();
            getActivity().runOnUiThread(new DeferredUploadRunnable(this));
        }

        void dismissProgress() {
            progressDialog.dismiss();
        }

        /**
         * Checks every recording in the database, not only new ones; the title query below is what
         * keeps a file from being uploaded twice.
         */
        private void uploadPendingRecords() {
            // Without a signed-in account there is no Drive client to upload with.
            if (driveResourceClient == null)
                return;
            List<Recording> records = new ArrayList<>();
            RecordingDatabase db = new RecordingDatabase(getContext());
            records.addAll(db.getAll());
            // The bar counts queries issued: with 3 recordings the max is 3 and progress goes 1,
            // 2, 3 as each query is queued.
            progressDialog.setMax(records.size());
            int i = 0;

            for (Recording recording : records) {
                ++i;
                progressDialog.setProgress(i);

                File file = new File(recording.getFilePath());
                final String fileName = file.getName();

                // Matches on the local file name, the same title writeContentsAndCreateFile gives
                // new Drive files.
                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, fileName))
                        .build();

                // Decoded from the id saved by onFolderQueryResult or saveFolderId; without a
                // saved id there is no folder to search.
                driveFolderRef = DriveId.decodeFromString(settings.getGoogleDriveFolderId()).asDriveFolder();

                // Listeners bound to the activity are removed when it stops, so results arriving
                // after the user leaves are dropped.
                driveResourceClient
                        .queryChildren(driveFolderRef, query)
                        .addOnSuccessListener(getActivity(), new FileQueryResultListener(this, fileName, file, recording))
                        .addOnFailureListener(getActivity(), new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Logger.log(TAG, "file for upload: " + fileName);
                            }
                        });
            }

            db.close();
        }

        /**
         * Any child with the same title counts as already uploaded, so a recording is sent only
         * when the count is zero.
         */
        void onFileQueryResult(String fileName, File file, Recording recording, MetadataBuffer result) {
            if (result.getCount() > 0)

                Logger.log(TAG, "!!!!!!file already exists with name: " + fileName);

            else {
                uploadFile(file, recording);
                Logger.log(TAG, "file for upload: " + fileName);
            }

            // The buffer holds query results and must be released in both branches.
            result.release();
        }

        /**
         * Chains three asynchronous steps: create empty contents, copy the file into them and
         * create the Drive file, then mark the recording as uploaded; a failure at any step ends
         * at the logging listener.
         */
        public void uploadFile(File localFile, Recording recording) {
            if (driveResourceClient == null)
                return;

            final Task<DriveContents> createContentsTask
                    = driveResourceClient.createContents();

            Tasks.whenAll(createContentsTask)
                    .continueWithTask(new WriteContentsContinuation(this, createContentsTask, localFile))
                    .addOnSuccessListener(new FileUploadedListener(this, localFile, recording))
                    .addOnFailureListener(LogUploadFailureListener.INSTANCE);
        }

        /**
         * Copies the local file in 1024-byte chunks. A read error fails the upload, so no Drive
         * file is created.
         */
        Task<DriveFile> writeContentsAndCreateFile(Task<DriveContents> createContentsTask, File localFile, Task task) {
            // The folder id is decoded again here, so it is read from settings when the write
            // runs.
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
                return Tasks.forException(e);
            }

            // The title is the bare file name, which later queries compare against to skip
            // duplicates.
            MetadataChangeSet changeSet =
                    new MetadataChangeSet.Builder()
                            .setTitle(localFile.getName())
                            .setMimeType("audio/file")
                            .build();

            return driveResourceClient.createFile(driveFolder, changeSet, driveContents);
        }

        /**
         * Runs once the Drive file exists, so a recording is marked only after a successful
         * create.
         */
        void onFileUploaded(File localFile, Recording recording, DriveFile success) {
            Logger.log(TAG, "file uploaded to Google Drive and market as uploaded: " + localFile.getName());

            // The fragment has no context once the user has left the screen.
            if (getContext() != null) {
                // The application context is used so the database does not hold the fragment's
                // activity.
                RecordingDatabase db = new RecordingDatabase(getContext().getApplicationContext());
                recording.setUploadStatus(2); //mark as uploaded
                db.update(recording); //update db
                db.close();
            }
        }

        /**
         * Static so the shared failure listener instance can log without holding a fragment.
         */
        static void logUploadFailure(Exception failure) {
            Logger.log(TAG, "Unable to upload file to Google Drive");
            failure.printStackTrace();
        }

        @Override
        public void onCreatePreferences(Bundle b, String s) {
        }

        /**
         * With no cached account the client stays null and uploads are skipped until sign-in
         * completes.
         */
        private void loadSignInAccount() {
            if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
                GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(getContext());
                driveResourceClient = Drive.getDriveResourceClient(getActivity(), acc);
            }
        }

        private void startSignIn() {
            Logger.log(TAG, "Start sign in");
            signInClient = buildSignInClient();
            startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }

        /**
         * Asks for the default profile sign-in plus Drive.SCOPE_FILE, which limits Drive access to
         * files the app creates or opens.
         */
        private GoogleSignInClient buildSignInClient() {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .build();
            return GoogleSignIn.getClient(getContext(), signInOptions);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the sign-in request is handled; other request codes fall through untouched.
            switch (requestCode) {
                case REQUEST_CODE_SIGN_IN:
                    Logger.log(TAG, "Sign in request code is OK");
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.log(TAG, "Signed in successfully.");
                        // The account is read from the sign-in cache rather than from the returned
                        // intent.
                        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getContext());
                        if (googleAccount != null) {
                            driveResourceClient = Drive.getDriveResourceClient(getActivity(), googleAccount);
                            Logger.log(TAG, "signInAccount is not null");
                        }
                        onSignedIn();
                    }
                    break;
            }
        }

        /**
         * Marks the account linked, turns the link preference into a logout action, enables the
         * other settings, then starts the folder lookup in the Drive root.
         */
        private void onSignedIn() {
            Logger.log(TAG, "Set up google drive...");
            settings.setGoogleDriveLinked(true);
            linkPreference.setTitle(getString(R.string.logout));
            linkPreference.setSummary(getString(R.string.google_drive_unlink));
            syncPreference.setEnabled(true);
            wifiOnlyPreference.setEnabled(true);
            deleteUploadedPreference.setEnabled(true);
            driveResourceClient.getRootFolder().addOnSuccessListener(getActivity(), new AppFolderReadyListener(this));
        }

        void onAppFolderReady(DriveFolder folder) {
            queryAppFolder(folder);
        }

        /**
         * Looks for a folder titled "CallRecorder" that is not in the trash; a failed query falls
         * back to creating one.
         */
        private void queryAppFolder(DriveFolder parent) {

            Logger.log(TAG, "!!! Check if CallRecorder already exists in google drive");
            Query query = new Query.Builder()
                    .addFilter(
                            Filters.and(
                                    Filters.eq(
                                            SearchableField.TITLE,
                                            "CallRecorder"),
                                    Filters.eq(
                                            SearchableField.MIME_TYPE,
                                            "application/vnd.google-apps.folder"),
                                    Filters.eq(
                                            SearchableField.TRASHED,
                                            false)))
                    .build();

            driveResourceClient
                    .queryChildren(parent, query)
                    .addOnSuccessListener(getActivity(), new FolderQueryResultListener(this))
                    .addOnFailureListener(getActivity(), new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            createAppFolder();
                            Logger.log(TAG, "folder CallRecorder created with id: " + settings.getGoogleDriveFolderId());
                        }
                    });
        }

        void onFolderQueryResult(MetadataBuffer result) {
            // With several matches, the first result's id is stored.
            if (result.getCount() > 0) {
                settings.setGoogleDriveFolderId(result.get(0).getDriveId().encodeToString());
                Logger.log(TAG, "!!!!!!folder CallRecorder already exists with id: " + settings.getGoogleDriveFolderId());
            } else {
                createAppFolder();
                Logger.log(TAG, "folder CallRecorder created with id: " + settings.getGoogleDriveFolderId());
            }
            result.release();
        }

        /**
         * Chains getting the root, creating the folder in createFolderRequest and saving its id in
         * saveFolderId; a failure is only logged, leaving no folder id for uploads.
         */
        private void createAppFolder() {
            driveResourceClient.getRootFolder()
                    .continueWithTask(new CreateFolderContinuation(this))
                    .addOnSuccessListener(getActivity(), new SaveFolderIdListener(this))
                    .addOnFailureListener(getActivity(), LogFolderCreateFailureListener.INSTANCE);
        }

        /**
         * The task comes from driveResourceClient.getRootFolder(), the same call onSignedIn uses for the
         * search, so the new folder is created under the parent that was searched.
         */
        Task<DriveFolder> createFolderRequest(Task task) {
            // The task is raw, so the root folder is cast; getResult throws if that task failed,
            // which fails the chain into the failure listener.
            DriveFolder parentFolder = (DriveFolder) task.getResult();
            MetadataChangeSet changeSet =
                    new MetadataChangeSet.Builder()
                            .setTitle("CallRecorder")
                            .setMimeType("application/vnd.google-apps.folder")
                            .build();

            return driveResourceClient.createFolder(parentFolder, changeSet);
        }

        void saveFolderId(DriveFolder driveFolder) {
            // Stored as an encoded string so later uploads can rebuild the folder with
            // DriveId.decodeFromString.
            settings.setGoogleDriveFolderId(driveFolder.getDriveId().encodeToString());
            Logger.log(TAG, "Folder created!!!");
        }

        /**
         * Static for the same reason as logUploadFailure: the shared failure listener calls it
         * without a fragment.
         */
        static void logFolderCreateFailure(Exception exception) {
            Logger.log(TAG, "Unable to create folder");
            exception.printStackTrace();
        }
    }
}
