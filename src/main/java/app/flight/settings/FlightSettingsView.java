/*
 * Builds the flight settings screen and handles its dialogs. createView inflates the layout, keeps
 * references to its widgets and wires each button, while the other methods are called from outside
 * to update the screen. Clicks either go to the presenter field or open a rename dialog or a rim
 * size sheet, and the listener classes behind those report back through this object. rootView and
 * presenter are shared state: releaseViews nulls both, and many handlers and showToast test them
 * first, so late clicks and callbacks do nothing. startFirmwareUpdate and dismissFirmwareProgress
 * work as a pair around one progress dialog and its timeout timer.
 */
package app.flight.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.app.gearconfig.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.devices.DeviceManager;
import app.permissions.PermissionRationaleListener;
import app.scan.IdleTimer;
import androidx.appcompat.app.ActionBar;

public class FlightSettingsView implements WheelSettingsPresenter {

    /**
     * Set by createView and cleared by releaseViews; the other methods treat null as meaning the
     * screen is gone.
     */
    public View rootView = null;
    /**
     * Receives forwarded clicks and the rename result; it is cleared together with rootView, after
     * which clicks that need it do nothing.
     */
    public WheelSettingsView presenter = null;
    /**
     * Optional; when it is not null, it gets the app bar title and the rationale calls.
     */
    public PermissionRationaleListener host = null;
    /**
     * A new timer is made for each firmware update in startFirmwareUpdate and cancelled in
     * dismissFirmwareProgress.
     */
    public IdleTimer firmwareUpdater = null;
    /**
     * Diameter in mm shown in the rim sheet; 622, 584 and 559 get named labels, and any other
     * value, including the default 0, uses the custom label.
     */
    public int rimDiameter;

    /**
     * Name shown on the label and used as the starting text of the rename dialog.
     */
    public String deviceName;
    /**
     * Must be set before the rename or rim button is clicked, because both dialogs inflate from
     * it; setKeepScreenOn also uses its window.
     */
    public Activity activity;

    public TextView flightNameLabel;
    public TextView firmwareVersionLabel;
    public TextView firmwareVersionView;
    public RelativeLayout firmwareLoadingPanel;
    public Button firmwareUpdateButton;
    public Button nameChangeButton;
    public Button rimDiameterButton;
    /**
     * Non-null only while an update dialog exists; startFirmwareUpdate checks it so that a second
     * dialog is not opened.
     */
    public ProgressDialog firmwareProgress;

    /**
     * Inflates without attaching to the parent and returns the root view, so the caller decides
     * where it goes; the host is notified before inflation.
     */
    public View createView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        if (this.host != null)
            this.host.onRationaleRequested();

        this.rootView = paramLayoutInflater.inflate(R.layout.fragment_flight_settings, paramViewGroup, false);

        this.flightNameLabel = (TextView) this.rootView.findViewById(R.id.flight_name_label);
        this.firmwareVersionView = (TextView) this.rootView.findViewById(R.id.flight_firmware_version);
        // Tapping the version text reaches presenter.showFailure; the handler is attached only
        // when the layout has that view.
        if (this.firmwareVersionView != null) {
            this.firmwareVersionView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    if (FlightSettingsView.this.presenter != null)
                        FlightSettingsView.this.presenter.showFailure();
                }
            });
        }
        this.firmwareVersionLabel = (TextView) this.rootView.findViewById(R.id.flight_firmware_version_label);
        // The label starts hidden, and nothing in this class makes it visible again.
        this.firmwareVersionLabel.setVisibility(View.GONE);

        this.firmwareLoadingPanel = (RelativeLayout) this.rootView.findViewById(R.id.firmware_check_loading_panel);

        this.firmwareUpdateButton = (Button) this.rootView.findViewById(R.id.flight_firmware_update_button);
        // The update button does not call startFirmwareUpdate directly; it goes through
        // presenter.showProgress.
        this.firmwareUpdateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                if (FlightSettingsView.this.presenter != null)
                    FlightSettingsView.this.presenter.showProgress();
            }
        });

        this.nameChangeButton = (Button) this.rootView.findViewById(R.id.flight_name_change_button);
        this.nameChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read at click time, so a later setDeviceName shows up the next time
                // the dialog opens.
                String string = FlightSettingsView.this.deviceName;
                Activity activity = FlightSettingsView.this.activity;

                if (rootView != null && rootView.getContext() != null) {
                    View dialog = activity.getLayoutInflater().inflate(R.layout.viiiiva_setname_dialog, null);
                    EditText editText = dialog.findViewById(R.id.setname_edit);
                    editText.setText(string);
                    // The dialog is not cancelable, so back and outside taps don't close it; it
                    // closes only through its two buttons, whose listeners report back to this
                    // object.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Dialog4iiiiCustom));
                    builder.setTitle(rootView.getContext().getString(R.string.viva_settings_device_rename_dialog_title))
                            .setView(dialog)
                            .setPositiveButton(rootView.getContext().getString(R.string.scan_setname_ok_buttontitle),
                                    new NameConfirmListener(FlightSettingsView.this, editText))
                            .setNegativeButton(rootView.getContext().getString(R.string.scan_setname_cancel_buttontitle),
                                    new NameCancelListener(FlightSettingsView.this))
                            .setCancelable(false);
                    builder.show();
                }
            }
        });

        rimDiameterButton = (Button) rootView.findViewById(R.id.flight_rim_diameter_button);
        rimDiameterButton.setOnClickListener((View view) ->  {

                    // The diameter is copied when the sheet opens, so the custom entry listener
                    // gets that value even if the field changes later.
                    int circumference = this.rimDiameter;
                    Activity activity = this.activity;
                    final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.wheel_circumference_bottom_dialog, null);
                    mBottomSheetDialog.setContentView(dialogView);
                    mBottomSheetDialog.setCancelable(true);

                    String description;
                    // Chooses the label for the confirmation text; for example 584 fills the
                    // message with the 650B label and "584", while 600 gets the custom label and
                    // "600".
                    if (this.rimDiameter == 622) {
                        description = String.format(rootView.getContext().getString(R.string.flight_settings_change_wheel_confirm_msg), rootView.getContext().getString(R.string.flight_settings_change_wheel_700C), Integer.toString(this.rimDiameter));
                    } else if (this.rimDiameter == 584) {
                        description = String.format(rootView.getContext().getString(R.string.flight_settings_change_wheel_confirm_msg), rootView.getContext().getString(R.string.flight_settings_change_wheel_650B), Integer.toString(this.rimDiameter));
                    } else if (this.rimDiameter == 559) {
                        description = String.format(rootView.getContext().getString(R.string.flight_settings_change_wheel_confirm_msg), rootView.getContext().getString(R.string.flight_settings_change_wheel_26MTB), Integer.toString(this.rimDiameter));
                    } else {
                        description = String.format(rootView.getContext().getString(R.string.flight_settings_change_wheel_confirm_msg), rootView.getContext().getString(R.string.flight_settings_change_wheel_custom), Integer.toString(this.rimDiameter));
                    }

                    mBottomSheetDialog.setTitle(rootView.getContext().getString(R.string.flight_settings_change_wheel_confirm_title));
                    final LinearLayout descriptionView = (LinearLayout) dialogView.findViewById(R.id.bottom_wheel_description);
                    final TextView descriptionText = (TextView) dialogView.findViewById(R.id.bottom_wheel_description_text);
                    descriptionText.setText(description);

                    // Each option row is wired only if the layout contains it, and each listener
                    // is given this sheet.
                    LinearLayout rim700 = dialogView.findViewById(R.id.bottom_wheel_700);
                    if (rim700 != null) {
                        rim700.setOnClickListener(new Rim700cListener(FlightSettingsView.this, mBottomSheetDialog));
                    }
                    LinearLayout rim650 = dialogView.findViewById(R.id.bottom_wheel_650);
                    if (rim650 != null) {
                        rim650.setOnClickListener(new Rim650bListener(FlightSettingsView.this, mBottomSheetDialog));
                    }
                    LinearLayout rim26 = dialogView.findViewById(R.id.bottom_wheel_26MTB);
                    if (rim26 != null) {
                        rim26.setOnClickListener(new Rim26Listener(FlightSettingsView.this, mBottomSheetDialog));
                    }
                    LinearLayout rimCustom = dialogView.findViewById(R.id.bottom_wheel_custom);
                    if (rimCustom != null) {
                        // Only the custom row also gets the copied diameter and the activity.
                        rimCustom.setOnClickListener(new WheelDialogListener(FlightSettingsView.this, mBottomSheetDialog, circumference, activity));
                    }
                    LinearLayout rimCancel = dialogView.findViewById(R.id.bottom_wheel_cancel);
                    if (rimCancel != null) {
                        rimCancel.setOnClickListener(new DismissListener(FlightSettingsView.this, mBottomSheetDialog));
                    }

                    mBottomSheetDialog.show();
                }
        );

        return this.rootView;
    }

    /**
     * Widget fields are kept; handlers that test rootView or presenter stop acting once these are
     * null.
     */
    public void releaseViews() {
        this.rootView = null;
        this.presenter = null;
    }

    /**
     * The guard makes a call while a dialog already exists, or before createView, a no-op;
     * otherwise it shows an indeterminate dialog that can't be cancelled and starts the timeout.
     */
    public void startFirmwareUpdate() {
        if (this.firmwareProgress == null && rootView != null && rootView.getContext() != null && rootView.getResources() != null) {
            this.firmwareProgress = new ProgressDialog(this.rootView.getContext(), R.style.AlertDialogStyle);
            this.firmwareProgress.setProgressStyle(1);
            this.firmwareProgress.setProgressDrawable(this.rootView.getResources().getDrawable(R.drawable.progressbar_4iiiicustom));
            this.firmwareProgress.setTitle("Firmware Update");
            this.firmwareProgress.setMessage("Downloading Firmware");
            this.firmwareProgress.setIndeterminate(true);
            this.firmwareProgress.setCancelable(false);
            // Null formats hide the number and percent text under the bar.
            this.firmwareProgress.setProgressNumberFormat(null);
            this.firmwareProgress.setProgressPercentFormat(null);
            this.firmwareProgress.show();
            // The timer gets a 10000 ms timeout and FirmwareUpdateTimeout as its task;
            // dismissFirmwareProgress cancels it if the update is closed first.
            this.firmwareUpdater = new IdleTimer();
            this.firmwareUpdater.idleTimeoutMs = 10000L;
            this.firmwareUpdater.schedule(new FirmwareUpdateTimeout(this));
        }
    }

    // Presenter --------------------------------------------------------------

    public void showAppBarTitle() {
        // Passes the screen title to the host's onPermissionDenied and then calls
        // onRationaleRequested; it does nothing before createView or after releaseViews.
        if (this.host != null && this.rootView != null) {
            this.host.onPermissionDenied(this.rootView.getContext().getString(R.string.fliiiight_settings_app_bar_title));
            this.host.onRationaleRequested();
        }
    }

    public void setDeviceName(String s) {
        // Returns before storing anything when the view is not built, so a name sent earlier is
        // lost and not kept for later.
        if (this.flightNameLabel == null)
            return;
        // Null or empty falls back to DeviceManager.FlightDeviceInfo.deviceName; for example
        // setDeviceName("") shows that stored name.
        if (s != null && !s.equals("")) {
            deviceName = s;
        } else {
            deviceName = DeviceManager.FlightDeviceInfo.deviceName;
        }
        this.flightNameLabel.setText(deviceName);
    }

    public void updateActionBarState(Boolean paramBoolean, ActionBar paramActionBarHandle) {
        if (this.host != null && this.rootView != null) {
            // Both setters get the negated flag, so passing false sends true to each. paramBoolean
            // must not be null, because unboxing it throws.
            paramActionBarHandle.setDisplayHomeAsUpEnabled(!paramBoolean);
            paramActionBarHandle.setDisplayShowHomeEnabled(!paramBoolean);
        }
    }

    public void dismissFirmwareProgress() {
        // Setting the field to null lets startFirmwareUpdate build a fresh dialog next time and
        // makes repeated calls no-ops. The dialog's timeout goes with it.
        if (this.firmwareUpdater != null) {
            this.firmwareUpdater.cancel();
        }
        if (this.firmwareProgress != null) {
            // cancel runs before dismiss, so any cancel listener on the dialog fires as well.
            this.firmwareProgress.cancel();
            this.firmwareProgress.dismiss();
            this.firmwareProgress = null;
        }
    }

    /**
     * Once the view is released, toasts are dropped without notice.
     */
    public void showToast(String paramString) {
        if (rootView != null && rootView.getContext() != null)
            Toast.makeText(this.rootView.getContext(), paramString, 0).show();
    }

    /**
     * Adds or clears the same window flag on the activity; activity must be set, because it is
     * used without a check.
     */
    public void setKeepScreenOn(boolean paramBoolean) {
        if (paramBoolean) {
            this.activity.getWindow().addFlags(128);
            return;
        }
        this.activity.getWindow().clearFlags(128);
    }
}
