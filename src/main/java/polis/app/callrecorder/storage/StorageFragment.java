/*
 * Shows statistics for the recording directory: file count, space used and free space.
 * onCreateView inflates rootView and then calls loadStorageInfo. That method computes all three
 * values on a new thread and posts the texts back to the UI thread. rootView must exist before
 * loadStorageInfo runs, because the worker takes its Activity from rootView's context and writes
 * into rootView's TextViews.
 */
package polis.app.callrecorder.storage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class StorageFragment extends Fragment {
	private AppSettings settings;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.storage_fragment, container, false);

		settings = AppSettings.getInstance();
		settings.init(getActivity().getApplicationContext());

		android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setTitle(getString(R.string.storage));
		}

		loadStorageInfo();

		return rootView;
	}

	public void loadStorageInfo() {
		new Thread(new Runnable() {
			// These fields are set when the Runnable is created on the calling thread. The texts
			// start as "0" and are overwritten before they are posted.
			Activity activity = (Activity) rootView.getContext();
			String filesText = "0";
			String usedText = "0";
			String freeText = "0";

			@Override
			public void run() {
				// One entry is left out of the count when isHiddenFromMediaPlayer is set. Math.max
				// keeps the result at 0 or above, for example when the listing failed and
				// getFileCount returned 0.
				filesText = String.valueOf(Math.max(0, getFileCount() - (settings.isHiddenFromMediaPlayer() ? 1 : 0)));
				usedText = formatSize(computeDirectorySize(settings.getStoragePath()), true);
				freeText = formatSize(getFreeStorageBytes(), true);

				// Views may only be changed on the UI thread, so the three texts are posted back
				// through the Activity.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((TextView)rootView.findViewById(R.id.text_sd_card_total_files_value)).setText(filesText);
						((TextView)rootView.findViewById(R.id.text_sd_card_memory_occupied_value)).setText(usedText);
						((TextView)rootView.findViewById(R.id.text_sd_card_free_memory_value)).setText(freeText);
					}
				});
			}
		}).start();
	}

	/**
	 * With isOneKb set, the base is 1000 with SI prefixes; otherwise it is 1024 with "Ki"-style
	 * prefixes. For example, 1500 bytes gives exp = floor(log 1500 / log 1000) = 1, so the prefix
	 * is 'k' and 1500 / 1000 is shown as "1.5 kB". Values under the base, such as 999, come out as
	 * "999 B".
	 */
	private static String formatSize(long size, boolean isOneKb) {
		int multiplier = isOneKb ? 1000 : 1024;

		if (size < multiplier) {
			return size + " B";
		} else {
			int exp = (int) (Math.log(size) / Math.log(multiplier));
			String pre = (isOneKb ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (isOneKb ? "" : "i");
			return String.format(Locale.getDefault(), "%.1f %sB", (double) size / Math.pow(multiplier, exp), pre);
		}
	}

	private long getFreeStorageBytes() {
		return new File(settings.getStoragePath()).getFreeSpace();
	}

	private int getFileCount() {
		String currentStorage = settings.getStoragePath();
		Logger.log("StorageFragment", "Current Storage = " + currentStorage);
		int fileCount = 0;
		File file = new File(currentStorage);

		try {
			// listFiles returns null when the path is not a readable directory. The caught
			// NullPointerException then leaves the count at 0.
			fileCount = file.listFiles().length;
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.log("StorageFragment", e.toString());
		}

		return fileCount;
	}

	/**
	 * Adds up file lengths through every subdirectory. A path that does not exist, is not a
	 * directory, or cannot be listed counts as 0 bytes.
	 */
	private static long computeDirectorySize(String directory) {
		long folderSize = 0;
		File dir = new File(directory);

		if (dir.exists() && dir.isDirectory()) {
			File[] files = null;

			try {
				files = dir.listFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (files == null) {
				return 0;
			}

			for (File f : dir.listFiles()) {
				if (f.isFile()) {
					System.out.println(f.getName() + " " + f.length());
					folderSize += f.length();
				} else {
					folderSize += computeDirectorySize(f.getPath());
				}

			}
		}

		return folderSize;
	}
}
