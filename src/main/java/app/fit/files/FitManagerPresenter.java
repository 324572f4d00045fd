/*
 * Lists FIT files and deletes them with an undo window. onRequestCancelled, called on resume,
 * builds the adapter and a swipe-to-delete helper, hands them to the WorkoutHistoryFragment view,
 * then loads the list at once or after storage permissions are granted. loadFileList fills the
 * adapter from MediaStore Downloads on Android 10 and later, and from FileSaver's download
 * directory on older versions. A swipe calls removeFile, which parks the row in the adapter's
 * name-keyed maps and shows a snackbar, and the snackbar's callbacks then call deleteFile or
 * undoDelete.
 */
package app.fit.files;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galmetix.app.gearconfig.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.bike.sensor.SwipeDeleteCallback;
import app.ble.profile.FileSaver;
import app.device.ui.PermissionChecker;
import app.permissions.PermissionGrantedListener;

import java.io.File;

public class FitManagerPresenter implements FileActionListener, PermissionGrantedListener, FileSelectListener {

	/**
	 * fragment and view are cleared by onRequestStarted, which is why most methods check them for
	 * null.
	 */
	public Fragment fragment = null;
	public FitManagerContract view = null;
	public FitFileAdapter adapter = null;
	/**
	 * Created lazily in onRequestCancelled, and released and nulled after a grant or in
	 * onRequestStarted.
	 */
	public PermissionChecker permissions;


	public FitManagerPresenter() {
	}

	public FitManagerPresenter(Fragment fragment, FitManagerContract view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void onRequestStarted() {
		// Once these are cleared, removeFile returns early and loadFileList skips its Android 10+
		// work.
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
			// Snackbar.dismiss reports DISMISS_EVENT_MANUAL, so UndoSnackbarCallback commits the
			// pending delete when the screen pauses.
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
		if ((fragment != null) && (fragment.getContext() != null)) {
			// Each resume builds a fresh, empty adapter, which loadFileList then fills.
			adapter = new FitFileAdapter(fragment.getContext(), R.layout.fit_manager_filelist_item, this);
			SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(adapter, fragment.getContext()) {
				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
					// Returning false turns off drag reordering, so only swipes act on rows.
					return false;
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
					// getAdapterPosition can return NO_POSITION, and removeFile ignores that
					// value.
					removeFile(viewHolder.getAdapterPosition());
				}
			};
			ItemTouchHelper touchHelper = new ItemTouchHelper(swipeDeleteCallback);

			if (view != null) {
				RecyclerView historyList = ((WorkoutHistoryFragment) view).historyList;
				if (historyList != null) {
					touchHelper.attachToRecyclerView(historyList);
				}
			}
		}

		if (view != null) {
			if ((fragment != null) && (fragment.getActivity() != null)) {
				((WorkoutHistoryFragment) view).refreshTitle();
				// The cast needs the host activity to be an AppCompatActivity.
				ActionBar bar = ((AppCompatActivity) fragment.getActivity()).getSupportActionBar();
				if (bar != null) {
					((WorkoutHistoryFragment) view).applyLockState(false, bar);
				}
				if ((adapter != null) && (fragment.getContext() != null)) {
					((WorkoutHistoryFragment) view).setAdapter(adapter, fragment.getContext());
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
				// getString throws IllegalStateException when the fragment has no context, so this
				// call checks that the fragment is attached before permissions are requested. When
				// it throws, the catch skips the request.
				fragment.getString(R.string.scan_permissions_rationale);

				// Request permissions
				permissions.requestPermissions();
			}
			catch (IllegalStateException ex) {
				// Nothing we can do on the UI, ignore
			}
		}
	}

	public final void loadFileList() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if(fragment != null && fragment.getActivity() != null){
				final ContentResolver cr = fragment.getActivity().getApplicationContext().getContentResolver();
				String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, BaseColumns._ID};
				// Restricts rows to the Downloads bucket named in selectionArgs, sorted by title.
				// Column order follows the projection: 0 is the name, 1 the size, 2 the id.
				String[] selectionArgs = new String[]{"viiiiva"};
				Cursor cursor =  cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
								projection, "bucket_display_name=?", selectionArgs, MediaStore.Images.ImageColumns.TITLE);
				// Clearing before the refill keeps repeated loads from duplicating rows.
				adapter.fileNames.clear();
				adapter.files.clear();
				adapter.uris.clear();
				adapter.sizes.clear();
				if(cursor != null){
					while (cursor.moveToNext()) {
						String fName = cursor.getString(0);
						// The suffix match is case-sensitive, so "ride.FIT" is left out.
						if(fName.endsWith(".fit")){
							Uri contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getInt(2));
							int size = cursor.getInt(1);
							adapter.fileNames.add(fName);
							// A null placeholder keeps files aligned with the other lists, which
							// sends onBindViewHolder to its Uri branch.
							adapter.files.add(null);
							adapter.uris.add(contentUri);
							adapter.sizes.add(size);
						}
					}
					cursor.close();
				}

				adapter.notifyDataSetChanged();
				if (view != null) {
					((WorkoutHistoryFragment) view).updateEmptyState();
				}
			}
		}else{
			File downloadDirectory = FileSaver.downloadDir();
			if (adapter != null) {
				if (!downloadDirectory.exists()) {
					// Creates the directory on first use so that listing it has something to read.
					downloadDirectory.mkdirs();
				}
				adapter.fileNames.clear();
				adapter.files.clear();
				adapter.uris.clear();
				adapter.sizes.clear();
				// list() returns null when the directory cannot be read, and the loop below checks
				// for that.
				String[] files = downloadDirectory.list();

				if (downloadDirectory.isDirectory() && (files != null)) {
					// Files in the download directory
					for (String file : files) {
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
				((WorkoutHistoryFragment) view).updateEmptyState();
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
			// Reads and removes the parked entries before deleting, so a second call for the same
			// name finds nothing and does nothing.
			Integer position = adapter.sizeByName.get(file);
			File pendingFile = adapter.fileByName.get(file);
			Uri uri = adapter.uriByName.get(file);
			adapter.sizeByName.remove(file);
			adapter.fileByName.remove(file);
			adapter.uriByName.remove(file);
			// Deletes only when a position was parked and a File or Uri was stored for it.
			if ((position != null) && (position.intValue() != -1) && ((pendingFile != null) || (uri != null))) {
				FileSelectListener listener = adapter.listener;
				if (listener != null) {
					FitManagerPresenter presenter = (FitManagerPresenter) listener;
					if ((presenter.fragment != null) && (presenter.fragment.getActivity() != null)) {
						// Android 10 and later delete through the content resolver by URI; earlier
						// versions delete the File and scan FileSaver.pendingFiles.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							// On Android 10 and later the MediaStore row is deleted through the
							// content resolver by its Uri.
							presenter.fragment.getActivity().getContentResolver().delete(uri, null, null);
						}
						else {
							FileSaver.queueForDelete(pendingFile);
							FragmentActivity activity = presenter.fragment.getActivity();
							// Passes the shared FileSaver.pendingFiles to scanFiles, then nulls
							// it.
							new FileSaver(activity, null).scanFiles(FileSaver.pendingFiles);
							FileSaver.pendingFiles = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the swiped row out of the list and holds it by name until the undo snackbar either
	 * commits the delete (deleteFile) or puts the row back (undoDelete).
	 */
	public void removeFile(int position) {
		// Returns without doing anything if the list is not built yet, the position is stale, or
		// the view was released.
		if ((adapter == null) || (position == RecyclerView.NO_POSITION) || (view == null)) {
			return;
		}
		WorkoutHistoryFragment historyView = (WorkoutHistoryFragment) view;
		// The name is removed first, and the same position is then removed from each other list
		// while they are still aligned.
		String file = adapter.fileNames.remove(position);
		adapter.sizeByName.put(file, position);
		adapter.fileByName.put(file, adapter.files.remove(position));
		adapter.uriByName.put(file, adapter.uris.remove(position));
		// On the pre-Android 10 path sizes is empty, and this check keeps remove from going out of
		// range.
		if (position < adapter.sizes.size()) {
			adapter.removedSizes.put(file, adapter.sizes.remove(position));
		}
		adapter.notifyItemRemoved(position);
		historyView.updateEmptyState();

		if (historyView.rootView != null) {
			Snackbar snackbar = Snackbar.make(historyView.rootView,
					historyView.rootView.getContext().getString(R.string.workout_history_snackbar_undo_delete_msg, file),
					Snackbar.LENGTH_LONG);
			snackbar.setAction(R.string.workout_history_snackbar_undo_action, new UndoClickListener(historyView, file));
			snackbar.addCallback(new UndoSnackbarCallback(historyView, file));
			// Stored so that onRequestFinished can dismiss it, and that dismissal commits the
			// delete.
			historyView.snackbar = snackbar;
			snackbar.show();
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
			// Reinsertion at the stored position needs a stored File or Uri; otherwise nothing is
			// restored.
			Integer size = adapter.removedSizes.remove(file);
			if ((position != null) && (position.intValue() != -1) && ((pendingFile != null) || (uri != null))) {
				// For example, removing c from [a,b,c,d] parks position 2 and leaves [a,b,d]; undo
				// inserts c at index 2 of each list to give [a,b,c,d] again.
				if (size != null) adapter.sizes.add(position.intValue(), size);
				adapter.fileNames.add(position.intValue(), file);
				adapter.files.add(position.intValue(), pendingFile);
				adapter.uris.add(position.intValue(), uri);
				adapter.notifyDataSetChanged();
			}
		}
		// Runs even when nothing was restored, so the empty-state view matches the list.
		if (view != null) {
			((WorkoutHistoryFragment) view).updateEmptyState();
		}
	}
}
