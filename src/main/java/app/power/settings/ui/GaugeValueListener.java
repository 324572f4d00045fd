/*
 * Reads a gauge factor typed into a dialog's text field, clamps it to 0.50–1.50, writes the
 * cleaned value back into the field and reports it to the listener for the current device.
 */
package app.power.settings.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Objects;

/**
 * Click listener for the gauge value dialog
 */

public class GaugeValueListener implements DialogInterface.OnClickListener
{
    public final PowerSettingsViewImpl view;
    public final EditText input;

    public GaugeValueListener(PowerSettingsViewImpl view, EditText input) {
        this.view = view;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        float gaugeValue;

        try {
            gaugeValue = Objects.requireNonNull(NumberFormat.getInstance().parse(this.input.getText().toString())).floatValue();
        } catch (NullPointerException | NumberFormatException | ParseException e) {
            // Retry with dots turned into commas for locales that use a decimal comma; if that
            // also fails, for example on an empty field, the factor falls back to 1.0.
            try {
                gaugeValue = Objects.requireNonNull(NumberFormat.getInstance().parse(this.input.getText().toString().replace(".", ","))).floatValue();
            } catch (NullPointerException | NumberFormatException | ParseException e2) {
                gaugeValue = 1.0f;
            }
        }

        // Range clamp: 2 becomes 1.50 and 0.3 becomes 0.50; NaN fails both comparisons, so only
        // the last branch catches it.
        if (gaugeValue < 0.50) {
            gaugeValue = 0.50f;
        } else if (gaugeValue > 1.50) {
            gaugeValue = 1.50f;
        } else if (Float.isNaN(gaugeValue)) {
            gaugeValue = 1.0f;
        }

        // Shows the value actually used with two decimals, e.g. 1.5 appears as 1.50.
        this.input.setText(String.format(Locale.getDefault(),"%1.2f", gaugeValue));

        if (this.view.listener != null && this.view.deviceId != null) {
            this.view.listener.onGaugeChanged(gaugeValue, this.view.deviceId);
        }

    }
}
