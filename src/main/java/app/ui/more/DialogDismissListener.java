package app.ui.more;

import android.app.Dialog;
import android.view.View;

/**
 * A simple click listener which dismisses (and closes) application dialog.
 */
public class DialogDismissListener implements View.OnClickListener
{
    public final Dialog dialog;

    public DialogDismissListener(MoreScreenImpl screen, Dialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        // Closes the unit dialog without reporting a selection, so the stored unit stays
        // unchanged.
        this.dialog.dismiss();
    }
}
