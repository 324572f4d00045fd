/*
 * Bottom-sheet option for a 650B / 27.5-inch rim. It closes the sheet, hands 584 mm to the view's
 * wheel settings handler when one is attached, and confirms with a toast.
 */
package app.flight.settings;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class Rim650bListener implements View.OnClickListener
    {
    public final BottomSheetDialog dialog;
    public final FlightSettingsView presenter;



    public Rim650bListener(final FlightSettingsView view, final BottomSheetDialog dialog)
        {
        this.presenter = view;
        this.dialog = dialog;
        }



    @Override
    public void onClick(final View view)
        {
        dialog.dismiss();
        WheelSettingsView target = presenter.presenter;
        if (target != null)
            {
            // setCircumference turns this diameter into a circumference, (int)(584 × π) = 1834,
            // before writing it to the sensor.
            target.setCircumference(584);
            }
        presenter.showToast(String.format("Rim diameter set to 650B / 27.5MTB (%1$smm)", 584));
        }
    }
