/*
 * Builds the Power settings screen from its layout and turns taps into PowerSettingsListener calls
 * carrying the current device id. The fragment sets host and listener around createView; the
 * presenter then pushes state in through updateDeviceInfo, setFirmwareButtonState, the feature
 * progress methods and the dialog helpers. Device actions go through a bottom sheet whose
 * per-button listener classes read this object's public fields, and the live diagnostic dialog's
 * text is held in four strings that refreshDiagnosticMessage joins. After releaseViews, methods
 * that read rootView must not be called.
 */
package app.power.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.permissions.PermissionRationaleListener;

import com.galmetix.app.gearconfig.R;

import androidx.appcompat.app.ActionBar;

/**
 * The view class is responsible for displaying the information to the user in the Power settings screen.
 */

public class PowerSettingsViewImpl implements PowerSettingsView
{
    /**
     * Null until createView and again after releaseViews; most show methods take their context
     * from it.
     */
    public View rootView = null;

    /**
     * Set by the fragment after createView; the button handlers here check it for null before
     * calling it.
     */
    public PowerSettingsListener listener = null;
    /**
     * The activity, when it implements PermissionRationaleListener; the fragment sets it before
     * createView.
     */
    public PermissionRationaleListener host = null;

    public TextView nameLabel;
    public TextView firmwareVersionLabel;
    public Button nameChangeButton;
    public Button settingsButton;
    public Button firmwareUpdateButton;
    public Button featureUpdateButton;
    public Button featureButton;
    public ListView featureList;
    public TextView updatingFeaturesText;
    public ConstraintLayout updatingFeaturesLayout;

    public String deviceName = null;
    /**
     * Set only by updateDeviceInfo; until then the screen's buttons ignore taps, while the sheet
     * actions pass it on even when null.
     */
    public String deviceId = null;

    /**
     * Readout pieces for the live diagnostic dialog, seeded by DiagnosticStartListener and joined
     * by refreshDiagnosticMessage.
     */
    public String gaugeText = "";
    public String accelText = "";
    public String tempText = "";
    public String calcText = "";

    /**
     * Non-null only while the live diagnostic dialog is open; its Done and Email listeners reset
     * it to null.
     */
    public AlertDialog diagnosticDialog = null;

    public PowerSettingsViewImpl()
    {
    }

    /**
     * Acts only when both the host and the inflated root exist: passes the screen title to the
     * host's onPermissionDenied, then requests the rationale.
     */
    public void initToolbar() {
        if (this.host != null && this.rootView != null) {
            String PowerSettingsScreenTitle = rootView.getContext().getString(R.string.power_settings_app_bar_title);

            this.host.onPermissionDenied(PowerSettingsScreenTitle);

            this.host.onRationaleRequested();
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs before inflation, so the fragment has to assign host before calling this method.
        if (host != null) {
            host.onRationaleRequested();
        }
        
        // Not attached to the container here; the fragment returns this view from onCreateView.
        rootView = inflater.inflate(R.layout.fragment_power_settings, container, false);
        nameLabel = (TextView)rootView.findViewById(R.id.power_name_label);

        nameChangeButton = (Button)rootView.findViewById(R.id.power_name_change_button);
        // Each of the five screen buttons forwards a tap only when a listener is set and a device
        // id has arrived.
        nameChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (listener != null && deviceId != null) {
                    listener.onNameChange(deviceId);
                }
            }
        });

        firmwareVersionLabel = (TextView)rootView.findViewById(R.id.power_firmware_version_label);

        firmwareUpdateButton = (Button)rootView.findViewById(R.id.power_firmware_update_button);
        firmwareUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (listener != null && deviceId != null) {
                    listener.onFirmwareUpdate(deviceId);
                }
            }
        });

        settingsButton = (Button)rootView.findViewById(R.id.power_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (listener != null && deviceId != null) {
                    listener.onSettings(deviceId);
                }
            }
        });

        featureUpdateButton = (Button)rootView.findViewById(R.id.power_feature_update_button);
        featureUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (listener != null && deviceId != null) {
                    listener.onFeatureUpdate(deviceId);
                }
            }
        });

        featureButton = (Button)rootView.findViewById(R.id.power_feature_button);
        featureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (listener != null && deviceId != null) {
                    listener.onViewFeatures(deviceId);
                }
            }
        });

        // The progress panel starts hidden; showUpdatingFeatures and hideUpdatingFeatures toggle
        // it, each with the same null check.
        updatingFeaturesLayout = (ConstraintLayout)rootView.findViewById(R.id.updating_features);
        if (updatingFeaturesLayout != null) {
            updatingFeaturesLayout.setVisibility(View.GONE);
        }
        updatingFeaturesText = (TextView)rootView.findViewById(R.id.updating_features_text);
        featureList = rootView.findViewById(R.id.power_settings_feature_list_view);
        return rootView;
    }

    /**
     * Stores name and id first, so the settings title below and later button taps use the new
     * device.
     */
    public void updateDeviceInfo(String name, String version, String deviceId, boolean showUpdateAvailable)
    {
        this.deviceName = name;
        this.deviceId = deviceId;
        if (this.nameLabel != null) {
            this.nameLabel.setText(name);
        }

        if (this.settingsButton != null) {
            // The settings button title is a resource format string filled with the device name.
            this.settingsButton.setText(String.format(rootView.getContext().getString(R.string.power_settings_settings_button_title),this.deviceName));
        }
        if (this.firmwareVersionLabel != null) {
            this.firmwareVersionLabel.setText(version);
        }
        // The feature update and features buttons are visible only when showUpdateAvailable is true.
        if (showUpdateAvailable && this.featureUpdateButton != null) {
            this.featureUpdateButton.setVisibility(View.VISIBLE);
        } else {
            this.featureUpdateButton.setVisibility(View.GONE);
        }
        // The features not bought yet are offered in the store beside the update.
        this.featureButton.setVisibility(this.featureUpdateButton.getVisibility());
    }

    /**
     * Short toast on the given activity; unlike the dialogs it does not read rootView.
     */
    public void showToast(String msg, Activity activity) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public void showMessageDialog(String msg, Activity activity) {
        // Built on the root view's context rather than the activity argument; cancelable, with one
        // button that only dismisses.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(rootView.getContext());
        dialogBuilder.setTitle(null)
                .setMessage(msg)
                .setNegativeButton(rootView.getContext().getString(R.string.power_meter_device_info_clear_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true);
        dialogBuilder.show();
    }

    /**
     * The settings button's sheet: each device action dismisses it and goes to the listener; the
     * gauge factor and the diagnostic log are asked for in a dialog first.
     */
    public void showSettingsSheet(Activity activity)
    {
        // A new sheet is built on each call, and every action listener gets this view and the
        // sheet so it can dismiss the sheet before acting.
        final BottomSheetDialog sheet = new BottomSheetDialog(activity);
        // Inflated without a parent because the sheet's setContentView supplies the container.
        View sheetView = activity.getLayoutInflater().inflate(R.layout.power_settings_bottom_dialog, null);
        sheet.setContentView(sheetView);
        sheetView.findViewById(R.id.power_sheet_connect).setOnClickListener(new ConnectClickListener(this, sheet));
        sheetView.findViewById(R.id.power_sheet_calibrate).setOnClickListener(new CalibrateClickListener(this, sheet));
        sheetView.findViewById(R.id.power_sheet_retry).setOnClickListener(new RetryClickListener(this, sheet));
        sheetView.findViewById(R.id.power_sheet_reset).setOnClickListener(new ResetClickListener(this, sheet));
        sheetView.findViewById(R.id.power_sheet_unpair).setOnClickListener(new UnpairClickListener(this, sheet));
        sheetView.findViewById(R.id.power_sheet_close).setOnClickListener(new CloseClickListener(this, sheet));
        // Gauge: the sheet closes first, then a fresh EditText is handed to GaugeValueListener,
        // which reads it when OK is pressed; Cancel reports onDialogCancelled.
        sheetView.findViewById(R.id.power_sheet_gauge).setOnClickListener((View view) -> {
            sheet.dismiss();
            EditText gaugeInput = new EditText(activity);
            new AlertDialog.Builder(activity).setTitle(R.string.power_settings_scale_factor).setView(gaugeInput)
                    .setPositiveButton(R.string.scan_setname_ok_buttontitle, new GaugeValueListener(this, gaugeInput))
                    .setNegativeButton(R.string.scan_setname_cancel_buttontitle, new DialogCancelListener(this)).show();
        });
        // Diagnostic: a confirmation prompt whose OK runs DiagnosticStartListener and whose Cancel
        // only dismisses.
        sheetView.findViewById(R.id.power_sheet_diagnostic).setOnClickListener((View view) -> {
            sheet.dismiss();
            new AlertDialog.Builder(activity).setTitle(R.string.power_settings_diagnostic_data).setMessage(R.string.power_settings_diagnostic_start)
                    .setPositiveButton(R.string.scan_setname_ok_buttontitle, new DiagnosticStartListener(this))
                    .setNegativeButton(R.string.scan_setname_cancel_buttontitle, new DismissOnlyListener(this)).show();
        });
        sheet.show();
    }

    /**
     * Called from the fragment's onDestroyView; with listener null the null-checked tap handlers
     * do nothing, and methods that read rootView must no longer be called.
     */
    public void releaseViews()
    {
        this.rootView = null;
        this.listener = null;
    }

    public void showRenameDialog(String old_name, Activity activity)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent because the builder's setView hosts it.
        View dialogView = inflater.inflate(R.layout.viiiiva_setname_dialog, null);

        final EditText nameInput = dialogView.findViewById(R.id.setname_edit);
        nameInput.setText(old_name);

        // Themed through a ContextThemeWrapper around the activity and not cancelable, so only OK
        // or Cancel close it; Cancel also shows a cancelled-message toast.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Dialog4iiiiCustom));
        dialogBuilder.setTitle(rootView.getContext().getString(R.string.viva_settings_device_rename_dialog_title))
                .setView(dialogView)
                .setPositiveButton(rootView.getContext().getString(R.string.scan_setname_ok_buttontitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The text goes to the listener as typed, with no trimming or length check
                        // here; showRenameError is how a length error is shown.
                        if (listener != null) {
                            listener.onRenameConfirmed(nameInput.getText().toString());
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(rootView.getContext().getString(R.string.scan_setname_cancel_buttontitle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,  int which)
            {
                dialog.dismiss();
                Toast.makeText(activity, rootView.getContext().getString(R.string.scan_setname_cancel_msg), Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false);
        dialogBuilder.show();
    }

    public void showRenameError(Activity activity)
    {
        Toast.makeText(activity, rootView.getContext().getString(R.string.scan_setname_lenerror_msg), Toast.LENGTH_SHORT).show();
    }

    public void setFirmwareButtonState(Boolean enabled)
    {
        // Needs the root, its context and its resources, so calls after releaseViews do nothing.
        if (rootView != null && rootView.getContext() != null && rootView.getResources() != null) {
            if (firmwareUpdateButton != null) {
                // Enabled gets the update title on the accent shape, disabled the up-to-date title
                // on the disabled shape; enabled is unboxed, so it must not be null.
                firmwareUpdateButton.setEnabled(enabled);
                firmwareUpdateButton.setClickable(enabled);

                firmwareUpdateButton.setText(enabled? rootView.getContext().getString(R.string.power_settings_firmware_button_update_title) : rootView.getContext().getString(R.string.power_settings_firmware_button_uptodate_title));
                firmwareUpdateButton.setBackground(enabled? rootView.getResources().getDrawable(R.drawable.accent_button_shape) : rootView.getResources().getDrawable(R.drawable.accent_button_shape_disabled));
            }
        }
    }

    /**
     * Shows the progress panel and its status text; hideUpdatingFeatures hides only the panel and
     * leaves the last text in place.
     */
    public void showUpdatingFeatures(String newStatus)
    {
        if (updatingFeaturesLayout != null) {
            updatingFeaturesLayout.setVisibility(View.VISIBLE);
        }
        if (updatingFeaturesText != null) {
            updatingFeaturesText.setText(newStatus);
        }
    }

    public void hideUpdatingFeatures()
    {
        if (updatingFeaturesLayout != null) {
            updatingFeaturesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * reset true hides the up arrow and home icon, false shows them; acts only when host and root
     * exist, and supportActionBar must then be non-null.
     */
    public void updateDialogButtons(Boolean reset, ActionBar supportActionBar)
    {
        if (host != null && rootView != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(!reset);
            supportActionBar.setDisplayShowHomeEnabled(!reset);
        }
    }

    /**
     * Joins the pieces in the order gaugeText, tempText, accelText, calcText with no separator
     * added, and does nothing once the dialog has been closed.
     */
    public final void refreshDiagnosticMessage()
    {
        if (this.diagnosticDialog != null) {
            this.diagnosticDialog.setMessage(this.gaugeText + this.tempText + this.accelText + this.calcText);
        }
    }

}
