/*
 * Replaces com.google.android.gms.drive.DriveResourceClient of Google Play services
 * (play-services-drive, not available here): works on the folders and files under the folder Drive
 * names. Each call runs on a background thread and answers with a play-services-tasks Task.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveResourceClient {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Drive");
        thread.setDaemon(true);
        return thread;
    });

    private final File root;

    DriveResourceClient(File root) {
        this.root = root;
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.call(EXECUTOR, () -> {
            if (!root.isDirectory() && !root.mkdirs())
                throw new IOException("Cannot make " + root);
            return new DriveId(root).asDriveFolder();
        });
    }

    public Task<DriveContents> createContents() {
        return Tasks.call(EXECUTOR, DriveContents::new);
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        return Tasks.call(EXECUTOR, () -> {
            File file = newChild(parent, changeSet.getTitle());
            contents.writeTo(file);
            return new DriveId(file).asDriveFile();
        });
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        return Tasks.call(EXECUTOR, () -> {
            File folder = newChild(parent, changeSet.getTitle());
            if (!folder.mkdir())
                throw new IOException("Cannot make " + folder);
            return new DriveId(folder).asDriveFolder();
        });
    }

    /**
     * The folder's direct children that match the query, by title.
     */
    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return Tasks.call(EXECUTOR, () -> {
            File[] children = folder.getDriveId().getFile().listFiles();
            if (children == null)
                throw new IOException("No folder " + folder.getDriveId().getFile());
            Arrays.sort(children);
            // Only the query's filter is applied; a sort order set on the Query is ignored and
            // children come in file-path order, while Drive applies the sort order.
            Filter filter = query.getFilter();
            List<Metadata> found = new ArrayList<>();
            for (File child : children) {
                Metadata metadata = new Metadata(child);
                if (filter == null || filter.matches(metadata))
                    found.add(metadata);
            }
            return new MetadataBuffer(found);
        });
    }

    /**
     * Drive keeps any number of items of one title in a folder; a folder on disk holds one name
     * once, so later ones are numbered: "a.amr", "a.amr (1)", ...
     */
    private static File newChild(DriveFolder parent, String title) throws IOException {
        File dir = parent.getDriveId().getFile();
        if (!dir.isDirectory())
            throw new IOException("No folder " + dir);
        File child = new File(dir, title);
        for (int n = 1; child.exists(); n++)
            child = new File(dir, title + " (" + n + ")");
        return child;
    }
}
