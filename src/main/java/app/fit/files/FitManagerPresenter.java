package app.fit.files;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galmetix.app.gearconfig.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import d.b.k.a_2;
import d.b.k.h_2;
import d.s.e.o;

import app.bike.sensor.SwipeDeleteCallback;
import app.ble.profile.FileSaver;
import app.device.ui.PermissionChecker;
import app.permissions.PermissionGrantedListener;

import java.io.File;

/**
 * Holds the fragment, view and permission checker until onRequestStarted clears them all.
 */
public class FitManagerPresenter implements FileActionListener, PermissionGrantedListener, FileSelectListener {

	public Fragment fragment = null;
	public FitManagerContract view = null;
	public FitFileAdapter adapter = null;
	public PermissionChecker permissions;


	public FitManagerPresenter() {
	}

	public FitManagerPresenter(Fragment fragment, FitManagerContract view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void onRequestStarted() {
		fragment = null;
		view = null;

		if (permissions != null) {
			permissions.release();
		}
		permissions = null;
	}

	@Override
	public void onRequestFinished() {
		// Dismiss the undo snackbar if one is shown
		if (view != null) {
			WorkoutHistoryFragment historyView = (WorkoutHistoryFragment) view;
			BaseTransientBottomBar snackbar = historyView.snackbar;
			if (snackbar != null) {
				snackbar.dismiss();
			}
			historyView.snackbar = null;
		}
	}

	@Override
	public void onRequestCancelled() {

		// Create the file adapter first
		if ((fragment != null) && (fragment.m() != null)) {
			adapter = new FitFileAdapter(fragment.m(), R.layout.fit_manager_filelist_item, this);
			SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(adapter, fragment.m()) {};
			o touchHelper = new o(swipeDeleteCallback);

			if (view != null) {
				RecyclerView historyList = ((WorkoutHistoryFragment) view).historyList;
				if (historyList != null) {
					touchHelper.a(historyList);
				}
			}
		}

		if (view != null) {
			if ((fragment != null) && (fragment.j() != null)) {
				((WorkoutHistoryFragment) view).onStartSync();
				a_2 bar = ((h_2) fragment.j()).j();
				if (bar != null) {
					((WorkoutHistoryFragment) view).onLock(false, bar);
				}
				if ((adapter != null) && (fragment.m() != null)) {
					((WorkoutHistoryFragment) view).setAdapter(adapter, fragment.m());
				}
			}
		}


		// See if we have permissions for reading/writing files.
		if (permissions == null) {
			// Create a permission checker if necessary
			permissions = new PermissionChecker(fragment, this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}

		// Check if the app has permissions to read/write files.
		if (permissions.hasPermissions()) {
			// We have all required permissions, load the file list
			loadFileList();
		}
		else {
			try {
				fragment.a(R.string.scan_permissions_rationale);

				// Request permissions
				permissions.requestPermissions();
			}
			catch (IllegalStateException ex) {
				// Nothing we can do on the UI, ignore
			}
		}
	}

	public final void loadFileList() {
		// On Android 10 and later files come from the MediaStore Downloads collection, filtered by
		// bucket name; earlier versions list the download directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if(fragment != null && fragment.j() != null){
				final ContentResolver cr = fragment.j().getApplicationContext().getContentResolver();
				String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, BaseColumns._ID};
				String[] selectionArgs = new String[]{"viiiiva"};
				Cursor cursor =  cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
								projection, "bucket_display_name=?", selectionArgs, MediaStore.Images.ImageColumns.TITLE);
				// All lists are cleared together so positions stay aligned after the refill.
				adapter.fileNames.clear();
				adapter.files.clear();
				adapter.uris.clear();
				adapter.sizes.clear();
				if(cursor != null){
					while (cursor.moveToNext()) {
						String fName = cursor.getString(0);
						if(fName.endsWith(".fit")){
							// Column indexes follow the projection: 0 name, 1 size, 2 id.
							Uri contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getInt(2));
							int size = cursor.getInt(1);
							adapter.fileNames.add(fName);
							// Null File placeholder keeps files aligned with fileNames and uris.
							adapter.files.add(null);
							adapter.uris.add(contentUri);
							adapter.sizes.add(size);
						}
					}
					cursor.close();
				}

				adapter.notifyDataSetChanged();
				if (view != null) {
					((WorkoutHistoryFragment) view).onStopSync();
				}
			}
		}else{
			File downloadDirectory = FileSaver.downloadDir();
			if (adapter != null) {
				// Creates the directory when missing, so a first run lists nothing rather than
				// failing.
				if (!downloadDirectory.exists()) {
					downloadDirectory.mkdirs();
				}
				adapter.fileNames.clear();
				adapter.files.clear();
				adapter.uris.clear();
				adapter.sizes.clear();
				String[] files = downloadDirectory.list();

				if (downloadDirectory.isDirectory() && (files != null)) {
					// Files in the download directory
					for (String file : files) {
						// The legacy path adds no sizes; binding reads file.length() instead.
						File downFile = new File(FileSaver.downloadDir(), file);
						// Only files exists will add to list
						if (downFile.exists()) {
							adapter.fileNames.add(file);
							adapter.files.add(downFile);
							adapter.uris.add(null);
						}
					}
				}
				adapter.notifyDataSetChanged();
			}

			if (view != null) {
				((WorkoutHistoryFragment) view).onStopSync();
			}
		}

	}

	@Override
	public void onPermissionsGranted() {
		// Release the permissions checker if still exists
		if (permissions != null) {
			permissions.release();
		}
		permissions = null;

		// Load the file list
		loadFileList();

	}

	@Override
	public void deleteFile(String file) {
		if ((adapter != null) && (file != null)) {
			// sizeByName holds the row's former position. All three entries are removed before the
			// check, so a second call for the same name does nothing.
			Integer position = adapter.sizeByName.get(file);
			File pendingFile = adapter.fileByName.get(file);
			Uri uri = adapter.uriByName.get(file);
			adapter.sizeByName.remove(file);
			adapter.fileByName.remove(file);
			adapter.uriByName.remove(file);
			if ((position != null) && (position.intValue() != -1) && ((pendingFile != null) || (uri != null))) {
				FileSelectListener listener = adapter.listener;
				if (listener != null) {
					FitManagerPresenter presenter = (FitManagerPresenter) listener;
					if ((presenter.fragment != null) && (presenter.fragment.j() != null)) {
						// Android 10 and later delete through the content resolver by URI; earlier
						// versions delete the File and refresh FileSaver.pending.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							presenter.fragment.j().getContentResolver().delete(uri, null, null);
						}
						else {
							FileSaver.delete(pendingFile);
							d.l.d.e_2 activity = presenter.fragment.j();
							new FileSaver(activity, null).refresh(FileSaver.pending);
							FileSaver.pending = null;
						}
					}
				}
			}
		}
	}

	@Override
	public void undoDelete(String file) {
		if ((adapter != null) && (file != null)) {
			Integer position = adapter.sizeByName.get(file);
			File pendingFile = adapter.fileByName.get(file);
			Uri uri = adapter.uriByName.get(file);
			adapter.sizeByName.remove(file);
			adapter.fileByName.remove(file);
			adapter.uriByName.remove(file);
			// Reinsertion at the stored position needs a stored File; otherwise nothing is
			// restored.
			if ((position != null) && (position.intValue() != -1) && (pendingFile != null)) {
				adapter.fileNames.add(position.intValue(), file);
				adapter.files.add(position.intValue(), pendingFile);
				adapter.uris.add(position.intValue(), uri);
				adapter.notifyDataSetChanged();
			}
		}
		// Runs whether or not a row was restored.
		if (view != null) {
			((WorkoutHistoryFragment) view).onStopSync();
		}
	}
}
