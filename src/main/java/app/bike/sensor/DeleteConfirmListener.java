/*
 * Handles the confirm button of the delete dialog. It removes the workout through the content
 * resolver or through FileSaver, and then pops the fragment back stack.
 */
package app.bike.sensor;

import android.content.DialogInterface;
import android.os.Build;

import app.ble.profile.FileSaver;

import java.io.File;

/**
 * deletes the workout file once the user confirms,
 * then leaves the editor
 */
public class DeleteConfirmListener
        implements DialogInterface.OnClickListener {
    public final FitEditorFragment fragment;
    public final File file;

    public DeleteConfirmListener(FitEditorFragment fragment,
                                 File file) {
        super();
        this.fragment = fragment;
        this.file = file;
    }

    public void onClick(DialogInterface dialog, int which) {
        // From Android Q, a workout opened through a content Uri is deleted through that Uri. The
        // delete is skipped when the fragment has no activity.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
                (fragment.fileUri != null)) {
            if (fragment.getActivity() != null)
                fragment.getActivity().getContentResolver().delete(fragment.fileUri, null, null);
        } else {
            // Otherwise the File goes to FileSaver.queueForDelete. The shared static
            // FileSaver.pendingFiles is then passed to scanFiles and reset to null.
            FileSaver.queueForDelete(file);
            FileSaver mover = new FileSaver(fragment.activity, null);
            mover.scanFiles(FileSaver.pendingFiles);
            FileSaver.pendingFiles = null;
        }
        // Runs in both branches, including when the Uri delete was skipped.
        FitEditorFragment.popBackStack(fragment);
    }
}
