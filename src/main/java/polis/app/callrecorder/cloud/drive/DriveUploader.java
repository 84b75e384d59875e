/*
 * Copies a local call recording into a Drive folder, then either deletes the recording or marks it
 * uploaded. The constructor loads AppSettings and builds a DriveResourceClient only when Drive is
 * linked and an account is signed in. Otherwise driveClient stays null and upload returns null.
 * upload chains these steps: create empty contents, write the file into them in uploadFile, create
 * the file in the folder whose encoded id is stored in settings, and on success run finishUpload.
 */
package polis.app.callrecorder.cloud.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;

public class DriveUploader {

    /**
     * Null until initDriveClient finds a signed-in account; upload checks it before doing
     * anything.
     */
    private DriveResourceClient driveClient;
    private Context context;
    private AppSettings settings;

    public DriveUploader(Context context){

        this.context=context;
        settings=AppSettings.getInstance();
        settings.init(context);
        if (settings.isGoogleDriveLinked()) {
            initDriveClient();
        }
    }

    /**
     * Can be called again after sign-in to set the client; with no signed-in account the previous
     * value, possibly null, is kept.
     */
    public void initDriveClient(){
        if (GoogleSignIn.getLastSignedInAccount(context) != null) {
            GoogleSignInAccount signInAccount=GoogleSignIn.getLastSignedInAccount(context);
            driveClient = Drive.getDriveResourceClient(context,signInAccount);
        }
    }

    /**
     * Returns at once with the upload's task, or null when there is nothing to upload; the copy,
     * file creation and bookkeeping run as chained task callbacks. Only a success listener is
     * attached, so a failed task leaves the recording as it was.
     */
    public Task<DriveFile> upload(Recording recording){
        // upload status 2 marks a recording that is already uploaded
        if (driveClient!=null && recording.getUploadStatus()!=2) {
            File file = new File(recording.getFilePath());
            final Task<DriveContents> driveContentTask = driveClient.createContents();
            // continueWithTask runs even when the contents task failed; getResult then throws
            // inside uploadFile, which fails the chained task so the success listener never runs.
            return Tasks.whenAll(driveContentTask)
                    .continueWithTask(continuationTask->{return uploadFile(driveContentTask,file,continuationTask);})
                    .addOnSuccessListener(result->finishUpload(recording,result));

        }
        return null;
    }

    private Task<DriveFile> uploadFile(Task<DriveContents> driveContentTask, File file, Task task){
        // The folder id is kept in settings as an encoded DriveId string and is decoded here for
        // each upload.
        DriveFolder folderDriveId = DriveId.decodeFromString(settings.getGoogleDriveFolderId()).asDriveFolder();
        DriveContents driveContents = driveContentTask.getResult();
        OutputStream outputStream = driveContents.getOutputStream();

        try (FileInputStream fis = new FileInputStream(file)) {
            // Copies in 1024-byte chunks; read returns -1 at end of file and may fill less than
            // the buffer, so only bytesRead bytes are written each pass.
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buf)) != -1) {
                outputStream.write(buf, 0, bytesRead);
            }
        }catch (Exception e){
            // A file that could not be read whole fails the upload, so no partial copy is made.
            e.printStackTrace();
            return Tasks.forException(e);
        }

        // The Drive title is the local file name alone, without its directory.
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(file.getName())
                .setMimeType("audio/file")
                .build();

        // createFile takes the filled contents and yields the new DriveFile that finishUpload
        // receives.
        return driveClient.createFile(folderDriveId,changeSet, driveContents);
    }

    /**
     * Runs only after a successful upload. With delete-after-upload set, the local file and its
     * database row are removed; otherwise status 2 is saved, so a later upload call skips this
     * recording.
     */
    private void finishUpload(Recording recording, DriveFile driveFile){
        RecordingDatabase db = new RecordingDatabase(context);
        if (settings.isDeleteAfterUpload()){
            Logger.log("GoogleDrive","Delete uploaded "+recording.getFilePath());
            try{
                File f=new File(recording.getFilePath());
                f.delete();
                db.delete(recording);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            Logger.log("GoogleDrive","Mark recording as uploaded"+recording.getFilePath());
            recording.setUploadStatus(2);
            db.update(recording);
        }
        // The database is opened for this call only and closed after either branch.
        db.close();
    }


}
