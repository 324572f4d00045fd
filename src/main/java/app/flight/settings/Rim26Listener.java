/*
 * Bottom-sheet option for a 26-inch MTB rim. On click it closes the sheet, passes 559 mm to the
 * wheel settings handler held by the view, and shows a confirming toast.
 */
package app.flight.settings;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class Rim26Listener implements View.OnClickListener
    {
    public final BottomSheetDialog dialog;
    public final FlightSettingsView presenter;



    public Rim26Listener(final FlightSettingsView view, final BottomSheetDialog dialog)
        {
        this.presenter = view;
        this.dialog = dialog;
        }



    @Override
    public void onClick(final View view)
        {
        dialog.dismiss();
        WheelSettingsView target = presenter.presenter;
        // The handler is attached to the view only after the fragment builds it, so it can be null
        // here; the toast shows either way.
        if (target != null)
            {
            target.setCircumference(559);
            }
        presenter.showToast(String.format("Rim diameter set to 26MTB (%1$smm)", 559));
        }
    }
