/*
 * Parses the entered scale factor, clamps it, writes the result back into the field and passes it
 * to the controller.
 */
package app.flight.troubleshoot;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Locale;

public class ScaleConfirmListener implements DialogInterface.OnClickListener {

    public final ScaleDialogView view;
    public final EditText input;

    public ScaleConfirmListener(ScaleDialogView view, EditText input)
    {
        this.view = view;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

        // This is the fallback when the text does not parse, because the empty catch leaves it in
        // place.
        float value = Float.valueOf(2.06f);
        try {
            // the field is filled with the default locale, which may use a decimal comma
            value = Float.valueOf(this.input.getText().toString().replace(',', '.'));
        }catch(NumberFormatException e){}

        // Clamps to 0.5 through 4.0, so "9" becomes 4.0 and "0,2" becomes 0.5. NaN fails both
        // comparisons, so only the third branch catches it and resets it to 2.06.
        if (value < 0.5f)
            value = 0.5f;
        else if (value > 4.0f)
            value = 4.0f;
        else if (Float.isNaN(value))
            value = 2.06f;

        // Shows the clamped value in the field at two decimals.
        this.input.setText(String.format(Locale.getDefault(), "%1.2f", value));

        ScaleActions action = view.controller;
        if(action != null)
            action.setScaleFactor(value);

    }
}
