package app.ui.more;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Event listener which is called when user selects a unit in the picker; normally, the event is
 * called when confirm button is pushed.
 */
public class UnitConfirmListener implements View.OnClickListener
{
    public final MoreScreenImpl screen;
    public final NumberPicker picker;
    public final Dialog dialog;

    public UnitConfirmListener(final MoreScreenImpl screen, final NumberPicker picker, final Dialog dialog)
    {
        this.screen = screen;
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        if (this.screen.listener != null)
        {
            // The picker's range comes from the unitNames keys, so the value passed on is one of
            // those keys.
            this.screen.listener.onUnitSelected(this.picker.getValue());
        }

        // The dialog closes even when no listener is set, so no selection is reported then.
        this.dialog.dismiss();
    }

}
