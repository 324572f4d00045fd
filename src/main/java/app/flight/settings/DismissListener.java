/*
 * Click handler that only closes the bottom sheet it was given. It is used for sheet options that
 * need nothing done besides dismissal.
 */
package app.flight.settings;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class DismissListener implements View.OnClickListener
    {
    public final BottomSheetDialog dialog;



    public DismissListener(final FlightSettingsView presenter, final BottomSheetDialog dialog)
        {
        this.dialog = dialog;
        }



    @Override
    public void onClick(final View view)
        {
        dialog.dismiss();
        }
    }
