package app.flight.settings;

import android.view.View;

import e.e.a.d.r.b_2;

/**
 * Button listener that only closes the given dialog.
 */
public class DismissListener implements View.OnClickListener
    {
    public final b_2 dialog;



    public DismissListener(final FlightSettingsView presenter, final b_2 dialog)
        {
        this.dialog = dialog;
        }



    @Override
    public void onClick(final View view)
        {
        dialog.dismiss();
        }
    }
