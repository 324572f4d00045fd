/*
 * Backs the FIT file list with four parallel lists (fileNames, files, uris, sizes) that
 * FitManagerPresenter.loadFileList fills, one entry per row at the same index, and shows each row
 * as a name plus a size. Tapping a row casts the listener to FitManagerPresenter and uses that
 * presenter's fragment to open FitEditorFragment. The name-keyed maps keep a swiped row's data
 * between its removal and either undoDelete or deleteFile.
 */
package app.fit.files;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galmetix.app.gearconfig.R;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.bike.sensor.FitEditorFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FitFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public class FileViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Stays null if the row layout lacks the filename id; onBindViewHolder checks for that
		 * before setting text.
		 */
		public TextView fileNameView;

		public FileViewHolder(View row) {
			super(row);
			fileNameView = (TextView) row.findViewById(R.id.fitmgr_filelist_filename);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// NO_POSITION comes back for a row that is leaving the list, for example one
					// tapped while it is being swiped out, so the guard keeps the list lookups in
					// range.
					int pos = getAdapterPosition();
					if ((listener != null) && (pos != RecyclerView.NO_POSITION)) {
						String fileName = fileNames.get(pos);
						Uri uri = uris.get(pos);
						// The cast needs the listener to be a FitManagerPresenter, which is what
						// FitManagerPresenter.onRequestCancelled passes in.
						FitManagerPresenter presenter = (FitManagerPresenter) listener;
						// Start the Fit file editor
						if ((fileName != null) && (presenter.fragment != null) && (presenter.fragment.getActivity() != null)) {
							FitEditorFragment editor = new FitEditorFragment();
							editor.fileName = fileName;
							// On the Android 10+ path the file name comes with a MediaStore Uri;
							// on older versions uris holds null at this index.
							editor.fileUri = uri;
							FragmentManager manager = presenter.fragment.getActivity().getSupportFragmentManager();
							FragmentTransaction transaction = manager.beginTransaction();
							transaction.replace(R.id.content_frame, editor, null);
							// Adding to the back stack lets Back return from the editor to this
							// list.
							transaction.addToBackStack("FIT_EDIT");
							// Fragment open transition
							transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							transaction.commit();
						}
					}
				}
			});
		}
	}

	public Context context;
	public int layoutId;
	/**
	 * Index-aligned with files, uris and sizes: loadFileList clears all four together and appends
	 * to them together, and row i reads index i from each; sizes is only filled on the Android 10+
	 * path.
	 */
	public List<String> fileNames;
	public List<File> files;
	public List<Uri> uris;
	public List<Integer> sizes;
	/**
	 * Keyed by file name, these maps hold a swiped row until the undo snackbar ends.
	 */
	public Map<String, File> fileByName;
	public Map<String, Uri> uriByName;
	/**
	 * Holds the row's former list position, not a byte count; undoDelete reinserts the row there.
	 */
	public Map<String, Integer> sizeByName;
	/**
	 * Holds the byte count taken out of sizes, so undoDelete can put it back beside the row.
	 */
	public Map<String, Integer> removedSizes = new HashMap<String, Integer>();
	public FileSelectListener listener;

	public FitFileAdapter(Context context, int rowLayoutId, FileSelectListener listener) {
		this.context = context;
		this.layoutId = rowLayoutId;
		this.listener = listener;
		this.fileNames = new ArrayList<String>();
		this.files = new ArrayList<File>();
		this.uris = new ArrayList<Uri>();
		this.sizes = new ArrayList<Integer>();
		this.fileByName = new HashMap<String, File>();
		this.uriByName = new HashMap<String, Uri>();
		this.sizeByName = new HashMap<String, Integer>();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		FileViewHolder holder = new FileViewHolder(row);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		FileViewHolder viewHolder = (FileViewHolder)holder;
		String name = fileNames.get(position);
		File file = files.get(position);
		Uri uri = uris.get(position);
		// Pre-Android 10 rows carry a File, and its length is read live on each bind.
		if ((name != null) && (file != null) && file.exists()) {
			String scale = "KB";
			long sizeKb = file.length();
			// Integer division: 5000 bytes shows as 4 KB, while anything up to 1024 stays in
			// bytes, so 1024 shows as 1024 B.
			if (sizeKb <= 1024) scale = "B"; else sizeKb /= 1024;
			if ((viewHolder.fileNameView != null)) {
				viewHolder.fileNameView.setText(context.getString(R.string.workout_history_fitfile_list_item_title, name, sizeKb, scale));
			}
		}
		else if ((name != null) && (uri != null)){
			String scale = "KB";
			long sizeKb = 0;
			// If sizes has no entry at this index, the exception is caught and the size stays 0.
			try{
				sizeKb = this.sizes.get(position);
			}catch (Exception e){
				e.printStackTrace();
			}
			if (sizeKb <= 1024) scale = "B"; else sizeKb /= 1024;
			if ((viewHolder.fileNameView != null)) {
				viewHolder.fileNameView.setText(context.getString(R.string.workout_history_fitfile_list_item_title, name, sizeKb, scale));
			}
		}
	}

	@Override
	public int getItemCount() {
		// The row count follows fileNames alone, so the other lists must be kept the same length.
		return fileNames.size();
	}
}
