/*
 * Bottom-sheet option that opens a manual rim-diameter entry dialog. It closes the sheet and
 * inflates a form whose instruction text shows the accepted range. It pre-fills the diameter
 * currently held by the view and passes the edit field to RimDiameterConfirmListener on OK, or to
 * DismissOnlyListener on Cancel.
 */
package app.flight.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class WheelDialogListener implements View.OnClickListener
    {
    public final BottomSheetDialog dialog;
    public final Activity activity;
    public final FlightSettingsView presenter;
    public final int rimSize;



    public WheelDialogListener(final FlightSettingsView view, final BottomSheetDialog dialog, final int currentSize, final Activity activity)
        {
        this.presenter = view;
        this.dialog = dialog;
        this.rimSize = currentSize;
        this.activity = activity;
        }



    @Override
    public void onClick(final View view)
        {
        dialog.dismiss();
        // Nothing opens until the fragment has attached its handler to the view; the sheet is
        // dismissed regardless.
        if (presenter.presenter != null)
            {
            Activity currentActivity = activity;
            View rootView = presenter.rootView;
            // The strings come from the root view's context, so a missing root view or context
            // ends the click here.
            if ((rootView != null) && (rootView.getContext() != null))
                {
                // 351 and 796 are the bounds formatted into the instruction string; this listener
                // does not check the entered value against them.
                View dialogView = currentActivity.getLayoutInflater().inflate(R.layout.flight_wheel_dialog, null);
                ((TextView) dialogView.findViewById(R.id.flightwheelrange)).setText(String.format(rootView.getContext().getString(R.string.flight_settings_wheel_instruct), Integer.toString(351), Integer.toString(796)));
                EditText rimValueEdit = dialogView.findViewById(R.id.advScaleEdit);
                if (rimValueEdit != null)
                    {
                    // Pre-fills the diameter the handler derived from the sensor's stored
                    // circumference, e.g. 622 for a stored 1954.
                    rimValueEdit.setText(Integer.toString(presenter.rimDiameter));
                    }
                AlertDialog.Builder dialogConfirm = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.Dialog4iiiiCustom));
                // setCancelable(false) stops back presses and outside taps from closing the
                // dialog, so the user must choose OK or Cancel.
                dialogConfirm
                        .setTitle(rootView.getContext().getString(R.string.flight_settings_wheel_title))
                        .setView(dialogView)
                        .setPositiveButton(rootView.getContext().getString(R.string.scan_setname_ok_buttontitle),
                                new RimDiameterConfirmListener(presenter, rimValueEdit))
                        .setNegativeButton(rootView.getContext().getString(R.string.scan_setname_cancel_buttontitle),
                                new DismissOnlyListener(presenter))
                        .setCancelable(false);
                dialogConfirm.show();
                }
            }
        }
    }
