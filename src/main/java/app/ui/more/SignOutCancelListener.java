package app.ui.more;

import android.content.DialogInterface;

/**
 * Listener of the event when user makes a decision to close sign out confirmation dialog
 * and continue using application.
 */
public class SignOutCancelListener implements DialogInterface.OnClickListener
{
    public SignOutCancelListener(MoreScreenImpl screen)
    {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // Only closes the dialog; no profile data or preferences are touched.
        dialogInterface.dismiss();
    }
}
