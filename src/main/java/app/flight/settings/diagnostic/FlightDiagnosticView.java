/*
 * Builds the flight diagnostic screen. createView inflates the layout, shows an unknown position,
 * sets up a disabled position bar, and wires three command buttons and a detail button. The
 * recenter, open and close buttons forward to the control field, which the fragment sets only
 * after createView returns, so clicks do nothing while it is null. FlightPresenter writes status
 * through the statusText field, and the detail dialog reads the spoke values from fields at click
 * time. releaseViews clears rootView and control when the fragment's view is destroyed.
 */
package app.flight.settings.diagnostic;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;

import app.permissions.PermissionRationaleListener;
import androidx.appcompat.app.ActionBar;

public class FlightDiagnosticView implements FlightView {

    /**
     * Set by the fragment to its FlightPresenter and cleared by releaseViews.
     */
    public FlightControl control = null;

    public View rootView = null;

    public Button closeButton;

    public TextView statusText;

    public Button openButton;

    public Button recenterButton;
    public ImageButton detailButton;

    /**
     * Optional; the fragment sets it when its activity implements PermissionRationaleListener.
     */
    public PermissionRationaleListener host = null;

    public SeekBar motorPositionSeekBar;

    public TextView spokeCountText;
    public TextView spokeQualityText;
    public TextView spokeBaselineText;
    public TextView adcTorqueText;

    /**
     * These three values are read again on each detail click, so the dialog shows whatever they
     * hold at that moment, 0 until they are assigned.
     */
    public int spokeQuality;

    public int spokeCount;

    public int spokePosition;

    public View createView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        if (this.host != null)
            this.host.onRationaleRequested();

        this.rootView = paramLayoutInflater.inflate(R.layout.fragment_diagnostic_settings, paramViewGroup, false);

        this.statusText = (TextView) this.rootView.findViewById(R.id.flight_diag_status_text);
        if (this.statusText != null) {
            // The status starts as "Unknown" until FlightPresenter.notifyChanged fills in the
            // calibration status.
            this.statusText.setText(String.format(this.rootView.getContext().getString(R.string.flight_diag_current_position_text), new Object[]{"Unknown"}));
        }

        spokeCountText = rootView.findViewById(R.id.spoke_count_text);
        spokeQualityText = rootView.findViewById(R.id.spoke_quality_text);
        spokeBaselineText = rootView.findViewById(R.id.spoke_baseline_text);
        adcTorqueText = rootView.findViewById(R.id.adc_torque_text);

        motorPositionSeekBar = (SeekBar) rootView.findViewById(R.id.motor_position_seekBar);
        // The bar is disabled so the user can't drag it; its range is 0 to 16384 and it starts at
        // 2000.
        motorPositionSeekBar.setEnabled(false);
        motorPositionSeekBar.setMax(16384);
        motorPositionSeekBar.setProgress(2000);

        this.recenterButton = (Button) this.rootView.findViewById(R.id.flight_recenter_button);
        this.recenterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                if (FlightDiagnosticView.this.control != null)
                    FlightDiagnosticView.this.control.recenter();
            }
        });
        this.openButton = (Button) this.rootView.findViewById(R.id.flight_open_button);
        this.openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                if (FlightDiagnosticView.this.control != null)
                    FlightDiagnosticView.this.control.open();
            }
        });
        this.closeButton = (Button) this.rootView.findViewById(R.id.flight_close_button);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                if (FlightDiagnosticView.this.control != null)
                    FlightDiagnosticView.this.control.close();
            }
        });

        detailButton = (ImageButton) rootView.findViewById(R.id.spoke_quality_detail_button);
        detailButton.setOnClickListener((View param1View) -> {

            // The message is built fresh on every click from the current field values, followed by
            // fixed setup checks.
            String info = String.format(
                    "Spoke Quality: %d \nSpoke Count: %d \nSpoke Position: %d \n\n\nMake sure your wheel is spinning\nMake sure your spoke sensor is not obscured\nMake sure your spoke index is installed\nMake sure your spoke index is the only wide thing the spoke sensor can see",
                    spokeQuality, spokeCount, spokePosition);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rootView.getContext());
            alertDialogBuilder.setTitle(rootView.getContext().getString(R.string.flight_diagnostic_dialog_title))
                    .setMessage(info)
                    .setNegativeButton(rootView.getContext().getString(R.string.scan_setname_cancel_buttontitle), new FlightDiagnosticDismissListener(FlightDiagnosticView.this))
                    .setCancelable(true);
            alertDialogBuilder.show();
        });
        return this.rootView;
    }

    /**
     * Called from FlightSettingsFragment.onDestroyView; with control null, the command buttons do
     * nothing.
     */
    public void releaseViews() {
        this.rootView = null;
        this.control = null;
    }

    /**
     * Called by FlightPresenter.onRequestCancelled; it passes the diagnostic title to the host,
     * then calls onRationaleRequested.
     */
    public void showAppBarTitle() {
        if (this.host != null && this.rootView != null) {
            this.host.onPermissionDenied(this.rootView.getContext().getString(R.string.fliiiight_diagnostic_settings_app_bar_title));
            this.host.onRationaleRequested();
        }
    }

    /**
     * Both action bar flags get the negation of the argument; FlightPresenter passes false, so
     * both are switched on.
     */
    public void updateActionBarState(Boolean paramBoolean, ActionBar paramActionBarHandle) {
        if (this.host != null && this.rootView != null) {
            paramActionBarHandle.setDisplayHomeAsUpEnabled(!paramBoolean);
            paramActionBarHandle.setDisplayShowHomeEnabled(!paramBoolean);
        }
    }
}
