/*
 * Positive button of the rename dialog: it passes the edited text to the owner's presenter, then
 * closes the dialog.
 */
package app.flight.settings;

import android.content.DialogInterface;
import android.widget.EditText;

public class NameConfirmListener implements DialogInterface.OnClickListener {
    public final EditText nameInput;

    public final FlightSettingsView owner;

    public NameConfirmListener(FlightSettingsView owner, EditText input) {
        this.owner = owner;
        this.nameInput = input;
    }

    public void onClick(DialogInterface param1DialogInterface, int param1Int) {
        if (this.owner.presenter != null)
            this.owner.presenter.showName(this.nameInput.getText().toString());
        // The dialog closes even when the presenter is null, and the typed name is then dropped.
        param1DialogInterface.dismiss();
    }
}
