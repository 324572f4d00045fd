/*
 * Dialog click handler that cancels the dialog and clears the FileSaver's dialog reference; when
 * the saver has an outputPath, it passes a one-element list holding that file to scanFiles. The
 * clicked index is ignored.
 */
package app.ble.profile;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;

public class FileSelectClickListener implements DialogInterface.OnClickListener {

    public final FileSaver host;
    /**
     * FileSelect item click handler
      */
    public FileSelectClickListener(FileSaver parent) {
        this.host = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        host.dialog = null;
        if (host.outputPath != null) {
            ArrayList<File> singleFile = new ArrayList<>();
            singleFile.add(new File(host.outputPath));
            host.scanFiles(singleFile);
        }
    }

}
