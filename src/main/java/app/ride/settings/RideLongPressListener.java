/*
 * Long-press handler for the erg slider. It opens a small untitled, cancelable dialog with a
 * number picker so that an exact wattage can be chosen. The picker starts at the watts shown by
 * the slider's current position. Cancel just dismisses the dialog, and confirm sends the value
 * through the view's controller.
 */
package app.ride.settings;

import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import app.bike.sensor.LongPressCallback;

import com.galmetix.app.gearconfig.R;

public class RideLongPressListener implements LongPressCallback {

    public final RideSettingsView settingsView;

    public RideLongPressListener(RideSettingsView settingsView) {
        this.settingsView = settingsView;
    }

    //opens a dialog for entering an exact erg target
    @Override
    public void longPress() {

        final Dialog dialog = new Dialog(settingsView.rootView.getContext());
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.erg_power_entry);

        Button cancel = dialog.findViewById(R.id.erg_entry_cancel);
        Button confirm = dialog.findViewById(R.id.erg_entry_confirm);

        NumberPicker picker = dialog.findViewById(R.id.erg_picker);
        // The 30 to 1500 W range is wider than the slider's own 5 to 500 W span, so the dialog can
        // set targets the slider cannot reach.
        picker.setMinValue(30);
        picker.setMaxValue(1500);
        int progress = (int)settingsView.ergSeekBar.getProgress();
        int oldValue = (int)settingsView.progressToWatts(progress);
        picker.setValue(oldValue);

        cancel.setOnClickListener(new DismissClickListener(this, dialog));
        confirm.setOnClickListener(new PickerConfirmListener(this, picker, dialog));

        dialog.show();
    }
}
