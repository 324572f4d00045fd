/*
 * Sends a fixed scale factor of 2.0 through the view's controller when pressed, and skips the call
 * if the controller has been cleared.
 */
package app.flight.troubleshoot;

import android.content.DialogInterface;

public class ScaleRestoreListener implements DialogInterface.OnClickListener {
    public final ScaleDialogView view;

    public ScaleRestoreListener(ScaleDialogView view)
    {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ScaleActions action = view.controller;
        if(action != null)
            action.setScaleFactor(2.0f);

    }
}
