/*
 * Positive-button handler for the rename dialog. It reads the EditText text at click time and
 * passes it to the presenter, which checks and writes it, then closes the dialog. Once unbind has
 * cleared the presenter, the text is dropped.
 */
package app.viva.settings;

import android.content.DialogInterface;
import android.widget.EditText;

public class ConfirmRenameListener implements DialogInterface.OnClickListener {
    public final EditText nameInput;

    public final SettingsViewHolder viewHolder;
    public ConfirmRenameListener(SettingsViewHolder viewHolder, EditText nameInput) {
        this.viewHolder = viewHolder;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (this.viewHolder.presenter != null) {
            this.viewHolder.presenter.onDeviceNameConfirmed(nameInput.getText().toString());
        }
        dialog.dismiss();
    }
}
