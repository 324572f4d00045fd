package app.ui.more;

import android.content.DialogInterface;

/**
 * Event listener which is called when user confirms sign out request.
 */
public class SignOutConfirmListener implements DialogInterface.OnClickListener
{
    public final MoreScreenImpl screen;

    public SignOutConfirmListener(MoreScreenImpl screen)
    {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // Sign-out runs before the dialog closes. listener was non-null when the dialog was
        // opened, because the button handler checks it.
        this.screen.listener.onSignOut();
        dialogInterface.dismiss();
    }

}
