/*
 * Confirm handler for the erg entry dialog. It sends the picked wattage to the settings view's
 * controller when one is attached, then closes the dialog.
 */
package app.ride.settings;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.NumberPicker;

public class PickerConfirmListener implements View.OnClickListener {

    public final RideLongPressListener longPressListener;
    public final NumberPicker picker;
    public final Dialog dialog;

    public PickerConfirmListener(RideLongPressListener longPressListener, NumberPicker picker, Dialog dialog) {
        this.longPressListener = longPressListener;
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if(longPressListener.settingsView.controller != null) {
            longPressListener.settingsView.controller.setTargetPower(picker.getValue());
        }
        // ergSyncPending is raised only after 750 ms, so that a later erg report from the trainer
        // moves the slider to the new target. updateErg clears the flag again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                longPressListener.settingsView.ergSyncPending = true;
            }
        }, 750);
        dialog.dismiss();
    }
}
