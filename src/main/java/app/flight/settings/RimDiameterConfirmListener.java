/*
 * Checks a typed rim diameter against the range 351 to 796 mm; a value that fits is written back
 * into the field and handed to the owner's presenter.
 */
package app.flight.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import com.galmetix.app.gearconfig.R;

public class RimDiameterConfirmListener implements DialogInterface.OnClickListener {
    public final FlightSettingsView owner;

    public final EditText input;

    public RimDiameterConfirmListener(FlightSettingsView owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    public void onClick(DialogInterface param1DialogInterface, int param1Int) {
        Integer integer = 622;
        int i = 351;
        int j = 796;

        EditText editText = this.input;
        if (editText != null) {
            try {
                // Text that isn't a whole number throws here and is ignored, so the default 622 is
                // kept; for example, an empty field ends up set to 622.
                integer = Integer.valueOf(editText.getText().toString());
            } catch (NumberFormatException numberFormatException) {
            }
        }

        // An out-of-range value such as 900 highlights the field, shows the range toast and
        // returns before the presenter is called.
        if (integer.intValue() < i || integer.intValue() > j || Float.isNaN(integer.intValue())) {
            if (this.input != null && this.owner.rootView != null && this.owner.rootView.getResources() != null)
                this.input.setHighlightColor(this.owner.rootView.getResources().getColor(R.color.colorAccent));
            this.owner.showToast(String.format("Value must be between %1$smm to %2$smm", Integer.toString(351), Integer.toString(796)));
            return;
        }
        // Rewriting the text normalises input; for example "0700" becomes "700".
        this.input.setText(Integer.toString(integer.intValue()));
        if (this.owner.presenter != null) {
            this.owner.presenter.setCircumference(integer.intValue());
            // The confirmation toast appears only when a presenter received the value.
            this.owner.showToast(String.format("Rim diameter set to %1$smm", new Object[]{integer}));
        }
    }
}
