/*
 * Backs a ListView of sensors where each DeviceItem row holds one device or a pair (primary and
 * secondary side). getView picks a primary-only, secondary-only, pair or unknown layout from which
 * ids are set, then applies shared and per-type overrides. Rows are recycled through a
 * DeviceViewHolder kept in the view tag, so each bind must reset every visibility, alpha, text and
 * listener it depends on. Clicks go to the listener cast to DevicePairingPresenter, through it to
 * the screen cast to DeviceListPresenter for dialogs and errors, or to fragment transactions
 * opening settings screens. DeviceItemUpdater uses positionOf to merge updates into rows.
 */
package app.device.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;

import app.ble.profile.ScanCallback2;
import app.devices.DeviceManager;
import app.flight.settings.WheelSettingsFragment;
import app.flight.settings.diagnostic.FlightSettingsFragment;

import androidx.fragment.app.FragmentTransaction;

/**
 * Items live in the ArrayAdapter's own list; the layoutId passed to the constructor goes to super,
 * while getView inflates device_list_item itself.
 */
public class DeviceListAdapter extends ArrayAdapter<DeviceListAdapter.DeviceItem> {

    public static final String TAG = DeviceListAdapter.class.getSimpleName();

    /**
     * Sentinel that positionOf returns when no row matches, and for a null id.
     */
    public static int NO_POSITION = -1;

    public LayoutInflater inflater = null;
    /**
     * Must be a DevicePairingPresenter, since each click listener set in getView checks it for
     * null and then casts it to that class.
     */
    public DeviceActionListener listener = null;

    public DeviceListAdapter(Context ctx, int layoutId, LayoutInflater inflater) {
        super(ctx, layoutId);
        this.inflater = inflater;
    }

    /**
     * Linear scan returning the first row whose primary or secondary id equals deviceId. For rows
     * [(A,null),(C,B)], A gives 0 and both B and C give 1. A null id returns NO_POSITION without
     * scanning.
     */
    public int positionOf(String deviceId) {
        if (deviceId == null) {
            return NO_POSITION;
        }

        for (int i = 0; i < this.getCount(); i++) {
            app.device.ui.DeviceListAdapter.DeviceItem tmpItem = this.getItem(i);

            // Null id fields are skipped, so a row with no ids never matches.
            if (tmpItem.deviceId != null && tmpItem.deviceId.equals(deviceId)) {
                return i;
            }
            else if (tmpItem.secondaryDeviceId != null && tmpItem.secondaryDeviceId.equals(deviceId)) {
                return i;
            }
        }

        return NO_POSITION;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is an earlier row handed back by the list for reuse; a new row is inflated
        // and its holder built only when it is null.
        View result = convertView;
        final DeviceViewHolder holder;
        final DeviceItem item;

        if (result == null) {
            result = this.inflater.inflate(R.layout.device_list_item, null);
            holder = new DeviceViewHolder();

            holder.infoView = result.findViewById(R.id.device_info_list_item);
            holder.nameText = (TextView) result.findViewById(R.id.device_name_list_item); //name
            holder.typeText = (TextView) result.findViewById(R.id.device_type_list_item); //type
            holder.antIdText = (TextView) result.findViewById(R.id.device_ant_list_item); //ant plus id
            holder.detailButton = (ImageButton) result.findViewById(R.id.device_detail_button_list_item);
            holder.statusText = (TextView) result.findViewById(R.id.device_status_list_item); //status text

            holder.leftBatteryHolder = (LinearLayout) result.findViewById(R.id.left_battery_holder);
            ImageButton buttonBattLeft = (ImageButton) result.findViewById(R.id.device_battery_button_left); //left battery button
            holder.leftBatteryText = (TextView) result.findViewById(R.id.device_battery_text_left); //battery percentage


            holder.rightBatteryHolder = (LinearLayout) result.findViewById(R.id.right_battery_holder);
            holder.rightBatteryButton = (ImageButton) result.findViewById(R.id.device_battery_button_right); //right battery button
            holder.rightBatteryText = (TextView) result.findViewById(R.id.device_battery_text_right); //battery percentage


            holder.calibrateHolder = (LinearLayout) result.findViewById(R.id.calibrate_button_holder);
            holder.calibrateButton = (ImageButton) result.findViewById(R.id.device_calibrate_button); //calibrate
            holder.calibrateText = (TextView) result.findViewById(R.id.device_calibrate_text);

            LinearLayout buttonRemoveDev = (LinearLayout) result.findViewById(R.id.remove_button_holder);
            holder.removeButton = (ImageButton) result.findViewById(R.id.device_remove_button); //remove device
            TextView removeDevText = (TextView) result.findViewById(R.id.device_remove_text);

            holder.rightLeftButtonView = result.findViewById(R.id.device_right_left_button_view);
            holder.rightLeftButtonLayout = (LinearLayout) result.findViewById(R.id.device_right_left_button_layout);
            holder.leftButton = (Button) result.findViewById(R.id.device_left_button);
            holder.rightButton = (Button) result.findViewById(R.id.device_right_button);

            // Storing the holder in the tag lets the else branch skip all findViewById calls for
            // recycled rows.
            result.setTag(holder);
        }
        else {
            holder = (DeviceViewHolder) result.getTag();
        }

        item = this.getItem(position);

        // Copied into finals so the anonymous listeners can capture them; these hold values from
        // this bind, while the listeners read item.state and item.secondaryState at click time
        // from the shared item object.
        final String deviceName = item.name;
        final String secondaryDeviceName = item.secondaryName;
        final String deviceState = item.state;
        final String secondaryDeviceState = item.secondaryState;
        final String antId = item.antId;
        final String secondaryAntId = item.secondaryAntId;
        final String deviceId = item.deviceId;
        final String secondaryDeviceId = item.secondaryDeviceId;
        String typeLabel = null;
        // Labels are chosen by enum ordinal, so they follow the declaration order of DeviceType: 0
        // power meter, 1 heart monitor, 2 smart trainer, 3 unknown device. Any other ordinal
        // leaves typeLabel null.
        switch (item.type.ordinal()) {
            case 0:  typeLabel = getContext().getString(R.string.scan_item_power_meter_desc);
                break;
            case 1:  typeLabel = getContext().getString(R.string.scan_item_heart_monitor_desc);
                break;
            case 2:  typeLabel = getContext().getString(R.string.scan_item_smart_trainer_desc);
                break;
            case 3:  typeLabel = getContext().getString(R.string.scan_item_unknown_device_desc);
                break;
        }

        // A null label, or an empty resource string, falls back to the fixed text.
        if ((typeLabel != null) && (typeLabel.length() > 0)) {
            holder.typeText.setText(typeLabel);
        }
        else {
            holder.typeText.setText("Unknown Device Type");
        }

        // Branch choice by id presence. deviceId "A" with null secondary picks this branch; null
        // deviceId with secondary "B" picks the next; both non-empty picks the pair branch.
        // Anything else, such as an empty deviceId with null secondary, ends in the unknown
        // branch.
        if (deviceId != null && deviceId.length() > 0 && secondaryDeviceId == null) { //single device
            holder.nameText.setText(deviceName);
            holder.statusText.setText(deviceState);
            // A null ANT id prints the blank resource string rather than the text "null".
            holder.antIdText.setText("ANT ID: " + (antId == null ? getContext().getString(R.string.blank) : antId));

            // Battery is a percentage held as text, so "80" shows as "80% battery". An empty value
            // or "255" is treated like a missing value and shows no_battery_text.
            if (item.battery != null && item.battery.length() > 0 && !item.battery.equals("255")) {
                holder.leftBatteryText.setText(item.battery + "% battery");
            }
            else {
                holder.leftBatteryText.setText(R.string.no_battery_text);
            }

            String stateCheck = item.state;
            // item.state must be non-null on this path, since equals is called on it.
            if (stateCheck.equals("DISCONNECTED")) {
                // A disconnected row hides every action area and dims the info area and detail
                // button. The detail button is made unclickable, and the listeners below still
                // require CONNECTED at click time.
                holder.rightLeftButtonView.setVisibility(View.GONE);
                holder.rightLeftButtonLayout.setVisibility(View.GONE);
                holder.leftBatteryHolder.setVisibility(View.GONE);
                holder.rightBatteryHolder.setVisibility(View.GONE);
                holder.calibrateHolder.setVisibility(View.GONE);

                holder.infoView.setAlpha(.5f);
                holder.detailButton.setAlpha(.5f);
                holder.detailButton.setClickable(false);
            }
            else {
                holder.rightLeftButtonView.setVisibility(View.VISIBLE);
                holder.rightLeftButtonLayout.setVisibility(View.VISIBLE);
                holder.leftBatteryHolder.setVisibility(View.VISIBLE);
                holder.rightBatteryHolder.setVisibility(View.VISIBLE);

                // Calibration is hidden only for heart rate monitors; every other connected type
                // shows it.
                if (item.type == ScanCallback2.DeviceType.HEARTRATEMONITOR) {
                    holder.calibrateHolder.setVisibility(View.GONE);
                }
                else {
                    holder.calibrateHolder.setVisibility(View.VISIBLE);
                }

                holder.infoView.setAlpha(1f);
                holder.detailButton.setAlpha(1f);
                holder.detailButton.setClickable(true);

                // Restores full alpha and enabling that a recycled pair row may have dimmed or
                // disabled in the pair branch.
                holder.calibrateButton.setAlpha(1f);
                holder.calibrateHolder.setAlpha(1f);
                holder.calibrateButton.setEnabled(true);
            }

            // The row body and the detail button report the same device, and act only while
            // item.state is CONNECTED when clicked.
            holder.infoView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null && "CONNECTED".equals(item.state)) {
                        ((DevicePairingPresenter) listener).onDeviceClicked(position, deviceId, item.type);
                    }
                }
            });

            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null && "CONNECTED".equals(item.state)) {
                        ((DevicePairingPresenter) listener).onDeviceClicked(position, deviceId, item.type);
                    }
                }
            });
        }
        else if (secondaryDeviceId != null && secondaryDeviceId.length() > 0 && deviceId == null) { //single device
            // Same layout as the primary-only branch, fed from the secondary fields; the secondary
            // battery goes in the left battery text.
            holder.nameText.setText(secondaryDeviceName);
            holder.statusText.setText(secondaryDeviceState);
            holder.antIdText.setText("ANT ID: " + secondaryAntId);

            if (item.secondaryBattery != null && item.secondaryBattery.length() > 0 && !item.secondaryBattery.equals("255")) {
                holder.leftBatteryText.setText(item.secondaryBattery + "% battery");
            }
            else {
                holder.leftBatteryText.setText(R.string.no_battery_text);
            }

            // item.secondaryState must be non-null on this path, since equals is called on it.
            if (item.secondaryState.equals("DISCONNECTED")) {
                holder.rightLeftButtonView.setVisibility(View.GONE);
                holder.rightLeftButtonLayout.setVisibility(View.GONE);
                holder.leftBatteryHolder.setVisibility(View.GONE);
                holder.rightBatteryHolder.setVisibility(View.GONE);
                holder.calibrateHolder.setVisibility(View.GONE);

                holder.infoView.setAlpha(.5f);
                holder.detailButton.setAlpha(.5f);
                holder.detailButton.setClickable(false);
            }
            else {
                holder.rightLeftButtonView.setVisibility(View.VISIBLE);
                holder.rightLeftButtonLayout.setVisibility(View.VISIBLE);
                holder.leftBatteryHolder.setVisibility(View.VISIBLE);
                holder.rightBatteryHolder.setVisibility(View.VISIBLE);
                if (item.type == ScanCallback2.DeviceType.HEARTRATEMONITOR) {
                    holder.calibrateHolder.setVisibility(View.GONE);
                }
                else {
                    holder.calibrateHolder.setVisibility(View.VISIBLE);
                }

                holder.infoView.setAlpha(1f);
                holder.detailButton.setAlpha(1f);
                holder.detailButton.setClickable(true);

                holder.calibrateButton.setAlpha(1f);
                holder.calibrateHolder.setAlpha(1f);
                holder.calibrateButton.setEnabled(true);
            }

            // These clicks report secondaryDeviceId and are gated on secondaryState instead of
            // state.
            holder.infoView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null && "CONNECTED".equals(item.secondaryState)) {
                        ((DevicePairingPresenter) listener).onDeviceClicked(position, secondaryDeviceId, item.type);
                    }
                }
            });

            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null && "CONNECTED".equals(item.secondaryState)) {
                        ((DevicePairingPresenter) listener).onDeviceClicked(position, secondaryDeviceId, item.type);
                    }
                }
            });
        }
        else if ((deviceId != null && deviceId.length() > 0 && secondaryDeviceId != null && secondaryDeviceId.length() > 0)){ //double
            // Pair row: names and ANT ids are joined with " + ", so "P" and "Q" show as "P + Q"
            // and ids 12 and 34 as "ANT ID: 12 + 34". The status line shows only the primary
            // state.
            holder.nameText.setText(deviceName + " + " + secondaryDeviceName);
            holder.statusText.setText(deviceState);
            String antIdString = "ANT ID: "+ antId + " + " + secondaryAntId;
            holder.antIdText.setText(antIdString);

            // Primary battery fills the left slot and secondary battery the right, with the same
            // empty and "255" rule as above.
            if (item.battery != null && item.battery.length() > 0 && !item.battery.equals("255")) {
                holder.leftBatteryText.setText(item.battery + "% battery");
            }
            else {
                holder.leftBatteryText.setText(R.string.no_battery_text);
            }

            if (item.secondaryBattery != null && item.secondaryBattery.length() > 0 && !item.secondaryBattery.equals("255")) {
                holder.rightBatteryText.setText(item.secondaryBattery + "% battery");
            }
            else {
                holder.rightBatteryText.setText(R.string.no_battery_text);
            }

            // These checks are null-safe. A state that is neither DISCONNECTED nor CONNECTED
            // changes no visibility or alpha, so the recycled view keeps its earlier settings.
            if (item.state != null && item.state.equals("DISCONNECTED")) {
                holder.rightLeftButtonView.setVisibility(View.GONE);
                holder.rightLeftButtonLayout.setVisibility(View.GONE);
                holder.leftBatteryHolder.setVisibility(View.GONE);
                holder.rightBatteryHolder.setVisibility(View.GONE);
                holder.calibrateHolder.setVisibility(View.GONE);

                holder.infoView.setAlpha(.5f);
                holder.detailButton.setAlpha(.5f);
                holder.detailButton.setClickable(false);
            }
            else if (item.state != null && item.state.equals("CONNECTED")) {
                holder.rightLeftButtonView.setVisibility(View.VISIBLE);
                holder.rightLeftButtonLayout.setVisibility(View.VISIBLE);
                holder.leftBatteryHolder.setVisibility(View.VISIBLE);
                holder.rightBatteryHolder.setVisibility(View.VISIBLE);

                if (item.type == ScanCallback2.DeviceType.HEARTRATEMONITOR) {
                    holder.calibrateHolder.setVisibility(View.GONE);
                }
                else {
                    holder.calibrateHolder.setVisibility(View.VISIBLE);
                }

                holder.infoView.setAlpha(1f);
                holder.detailButton.setAlpha(1f);
                holder.detailButton.setClickable(true);

                // With the primary connected, a disconnected secondary dims and disables the right
                // button and calibration. The right battery area stays visible at half alpha.
                if (secondaryDeviceState != null && secondaryDeviceState.equals("DISCONNECTED")) {
                    holder.rightBatteryHolder.setAlpha(.5f);
                    holder.rightButton.setAlpha(.5f);
                    holder.calibrateButton.setAlpha(.5f);
                    holder.calibrateHolder.setAlpha(.5f);

                    holder.rightButton.setEnabled(false);
                    holder.calibrateButton.setEnabled(false);
                }
                else if (secondaryDeviceState != null && secondaryDeviceState.equals("CONNECTED")) {
                    holder.rightBatteryHolder.setAlpha(1f);
                    holder.rightButton.setAlpha(1f);
                    holder.calibrateButton.setAlpha(1f);
                    holder.calibrateHolder.setAlpha(1f);

                    holder.rightButton.setEnabled(true);
                    holder.calibrateButton.setEnabled(true);
                }
            }
        }
        else { //unknown
            // Only texts are reset here; visibilities and alphas are left as the recycled view had
            // them, apart from what the code below sets.
            holder.nameText.setText("Unknown Device");
            holder.statusText.setText("Unknown State");
            holder.antIdText.setText("ANT ID: Unknown");
            holder.leftBatteryText.setText(R.string.no_battery_text);
            holder.rightBatteryText.setText(R.string.no_battery_text);
        }

        // Runs after every branch and tests battery fields, not ids. When both batteries are
        // non-null the detail button is hidden (alpha 0) and made unclickable. Otherwise the right
        // battery area and the left/right button areas are hidden, which overrides the visible
        // settings made above.
        if (item.secondaryBattery != null && item.battery != null) {
            holder.detailButton.setAlpha(0);
            holder.detailButton.setClickable(false);
        }
        else {
            holder.rightBatteryHolder.setVisibility(View.GONE);
            holder.rightLeftButtonView.setVisibility(View.GONE);
            holder.rightLeftButtonLayout.setVisibility(View.GONE);
        }


        // The left button reports the primary deviceId whenever the listener is set, whatever the
        // state.
        holder.leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    ((DevicePairingPresenter) listener).onDeviceClicked(position, deviceId, item.type);
                }
            }
        });

        Button.OnClickListener rListener;
        // The right button gets a listener only when both states are CONNECTED at bind time.
        // Otherwise it is cleared, so a recycled row cannot keep a listener bound to an earlier
        // item's secondary id.
        if (item.state != null && item.state.equals("CONNECTED")
                && item.secondaryState != null && item.secondaryState.equals("CONNECTED")) {
            rListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        ((DevicePairingPresenter) listener).onDeviceClicked(position, secondaryDeviceId, item.type);
                    }
                }
            };

            holder.rightButton.setOnClickListener(rListener);
        }
        else {
            holder.rightButton.setOnClickListener(null);
        }

        // Set for every row, but the STACTRAINER branch below replaces it for connected trainers.
        holder.calibrateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    DevicePairingPresenter pairingPresenter = (DevicePairingPresenter) listener;
                    ArrayAdapter adapter = pairingPresenter.deviceAdapter;
                    // zeroing applies to power meters only
                    if (adapter != null && ((DeviceItem) adapter.getItem(position)).type.ordinal() == 0) {
                        // A pair goes straight to the zero confirmation. A single device must
                        // first appear connected in DeviceManager's static info, or else the
                        // not-connected message is shown.
                        if (deviceId != null && secondaryDeviceId != null) {
                            DeviceScreen screen = pairingPresenter.view;
                            if (screen != null) {
                                ((DeviceListPresenter) screen).showZeroConfirmDialog();
                            }
                        }
                        else if (deviceId != null) {
                            // Primary-only rows check PowerDeviceInfo; secondary-only rows below
                            // check OtherPowerDeviceInfo. Both need a non-null deviceMac and state
                            // CONNECTED.
                            if (DeviceManager.PowerDeviceInfo.deviceMac != null && "CONNECTED".equals(DeviceManager.PowerDeviceInfo.state)) {
                                DeviceScreen screen = pairingPresenter.view;
                                if (screen != null) {
                                    ((DeviceListPresenter) screen).showZeroConfirmDialog();
                                }
                            }
                            else {
                                DeviceScreen screen = pairingPresenter.view;
                                if (screen != null) {
                                    // pairingPresenter.fragment must be attached here, since the
                                    // result of getActivity() is dereferenced.
                                    String message = pairingPresenter.fragment.getActivity().getString(R.string.device_not_connected_toast);
                                    ((DeviceListPresenter) screen).showError(message);
                                }
                            }
                        }
                        else if (secondaryDeviceId != null) {
                            if (DeviceManager.OtherPowerDeviceInfo.deviceMac != null && "CONNECTED".equals(DeviceManager.OtherPowerDeviceInfo.state)) {
                                DeviceScreen screen = pairingPresenter.view;
                                if (screen != null) {
                                    ((DeviceListPresenter) screen).showZeroConfirmDialog();
                                }
                            }
                            else {
                                DeviceScreen screen = pairingPresenter.view;
                                if (screen != null) {
                                    String message = pairingPresenter.fragment.getActivity().getString(R.string.device_not_connected_toast);
                                    ((DeviceListPresenter) screen).showError(message);
                                }
                            }
                        }
                    }
                }
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removal is offered in any connection state, unlike most other row actions.
                if (listener != null) {
                    DevicePairingPresenter pairingPresenter = (DevicePairingPresenter) listener;
                    // unpairing is offered only for a power meter pair with both sides paired
                    boolean canUnpair = item.type == ScanCallback2.DeviceType.CYCLINGPOWERMETER
                            && deviceId != null && secondaryDeviceId != null
                            && DeviceManager.getInstance().getFlightConnection().hasSerialNumber()
                            && DeviceManager.getInstance().getOtherConnection().hasSerialNumber();
                    // The dialog is built only when the screen, its list adapter and its root view
                    // all exist; otherwise the click does nothing.
                    DeviceScreen screen = pairingPresenter.view;
                    if (screen != null) {
                        DeviceListPresenter listPresenter = (DeviceListPresenter) screen;
                        if (listPresenter.deviceList.getAdapter() != null && listPresenter.rootView != null) {
                            // The title comes from the screen list's item at this position, not
                            // from the captured item.
                            DeviceItem removedItem = (DeviceItem) listPresenter.deviceList.getAdapter().getItem(position);
                            String name = removedItem.name;
                            String secondaryName = "";
                            if (name == null) {
                                name = "";
                            }
                            if (removedItem.secondaryName != null) {
                                secondaryName = removedItem.secondaryName;
                            }
                            // Titles work like this: names "P" and "Q" give "Remove P & Q", only
                            // "P" gives "Remove P", and null names become empty strings.
                            String title = removedItem.name != null && removedItem.secondaryName != null
                                    ? name + " & " + secondaryName
                                    : name + secondaryName;
                            // The positive button removes through DeviceRemoveListener and the
                            // negative dismisses; setCancelable(false) means the dialog closes
                            // only through a button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(listPresenter.rootView.getContext());
                            builder.setTitle("Remove " + title)
                                    .setMessage(listPresenter.rootView.getContext().getString(R.string.device_remove_dialog_message))
                                    .setPositiveButton(listPresenter.rootView.getContext()
                                            .getString(R.string.device_remove_ok_buttontitle),
                                            new DeviceRemoveListener(listPresenter, position, deviceId, secondaryDeviceId, item.type))
                                    .setNegativeButton(listPresenter.rootView.getContext()
                                            .getString(R.string.device_remove_cancel_buttontitle),
                                            new DismissClickListener(listPresenter))
                                    .setCancelable(false);
                            // The neutral unpair button, through DeviceActionConfirmListener, is
                            // added only when canUnpair holds.
                            if (canUnpair) {
                                builder.setNeutralButton(listPresenter.rootView.getContext()
                                        .getString(R.string.device_remove_unpair_ok_buttontitle),
                                        new DeviceActionConfirmListener(listPresenter, position, deviceId, secondaryDeviceId, item.type));
                            }
                            builder.show();
                        }
                    }
                }
            }
        });

        // The border drawable is set again on every bind, recycled or new.
        result.setBackground(getContext().getDrawable(R.drawable.grey_border));

        // A row recycled from a connected trainer gets its battery icon back and loses the
        // diagnostics click; the trainer branch below sets both again.
        holder.rightBatteryButton.setImageResource(R.drawable.device_battery_icon);
        holder.rightBatteryButton.setOnClickListener(null);

        // Connected trainers reuse two slots. The right battery button opens
        // FlightSettingsFragment and the calibrate button opens WheelSettingsFragment, replacing
        // the calibrate listener set above.
        if (item.type == ScanCallback2.DeviceType.STACTRAINER && "CONNECTED".equals(item.state)) {
            holder.infoView.setAlpha(1f);
            holder.detailButton.setAlpha(1f);
            holder.detailButton.setClickable(true);
            // Trainer rows show no ANT line.
            holder.antIdText.setText("");

            // Forced visible here, even where the battery test above hid the right battery area.
            holder.rightBatteryHolder.setVisibility(View.VISIBLE);
            holder.calibrateHolder.setVisibility(View.VISIBLE);

            holder.rightBatteryHolder.setAlpha(1f);
            holder.rightBatteryButton.setImageResource(R.drawable.icons_red_circle_general_settings);
            holder.rightBatteryText.setText(R.string.flight_diag_button_label);

            holder.calibrateButton.setAlpha(1f);
            holder.calibrateHolder.setAlpha(1f);

            holder.calibrateButton.setImageResource(R.drawable.icons_red_circle_more_socialexport);
            holder.calibrateText.setText(R.string.flight_settings_button_label);

            holder.calibrateButton.setEnabled(true);

            View.OnClickListener iListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        DevicePairingPresenter pairingPresenter = (DevicePairingPresenter) listener;
                        ArrayAdapter adapter = pairingPresenter.deviceAdapter;
                        if (adapter != null) {
                            // At click time, checks that the row at this position still holds the
                            // same deviceId, so a listener left from an older list state does
                            // nothing.
                            String itemDeviceId = ((DeviceItem) adapter.getItem(position)).deviceId;
                            if (itemDeviceId != null && itemDeviceId.equals(deviceId)) {
                                WheelSettingsFragment settingsFragment = new WheelSettingsFragment();
                                // Replaces content_frame and pushes onto the back stack under the
                                // same tag, so Back returns to this list.
                                FragmentTransaction transaction = pairingPresenter.fragment.getFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, settingsFragment, "FTRDSET");
                                transaction.addToBackStack("FTRDSET");
                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                transaction.commit();
                            }
                        }
                    }
                }
            };

            holder.calibrateButton.setOnClickListener(iListener);

            View.OnClickListener kListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        DevicePairingPresenter pairingPresenter = (DevicePairingPresenter) listener;
                        ArrayAdapter adapter = pairingPresenter.deviceAdapter;
                        if (adapter != null) {
                            String itemDeviceId = ((DeviceItem) adapter.getItem(position)).deviceId;
                            if (itemDeviceId != null && itemDeviceId.equals(deviceId)) {
                                FlightSettingsFragment diagnosticsFragment = new FlightSettingsFragment();
                                FragmentTransaction transaction = pairingPresenter.fragment.getFragmentManager().beginTransaction();
                                transaction.replace(R.id.content_frame, diagnosticsFragment, "FTDISGSET");
                                transaction.addToBackStack("FTDISGSET");
                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                transaction.commit();
                            }
                        }
                    }
                }
            };

            // Cleared to null before this branch for every bind, so only connected trainer rows
            // carry this listener.
            holder.rightBatteryButton.setOnClickListener(kListener);
        }
        else if (item.type == ScanCallback2.DeviceType.CYCLINGPOWERMETER && "CONNECTED".equals(item.state)) {
            // Connected power meters show the zeroing icon and label on the calibrate button;
            // their click logic is the calibrate listener above.
            holder.calibrateButton.setImageResource(R.drawable.icon_controls_zerodevice);
            holder.calibrateText.setText(R.string.cpdata_zero_button_title);
        }

        return result;
    }

    /**
     * Mutable row model shared by reference: DeviceItemUpdater edits fields in place and listeners
     * read the states at click time. Primary fields describe one device and secondary fields its
     * partner. States are compared with "CONNECTED" and "DISCONNECTED", and batteries are
     * percentage text.
     */
    public static class DeviceItem {
        public String name = null;
        public String secondaryName = null;
        public ScanCallback2.DeviceType type = null;
        public String antId = null;
        public String secondaryAntId = null;
        public String deviceId = null;
        public String secondaryDeviceId = null;
        public String battery = null;
        public String secondaryBattery = null;
        public String state = null;
        public String secondaryState = null;
    }

    /**
     * Caches a row's child views; getView stores it in the row's tag and reads it back for
     * recycled rows.
     */
    public static class DeviceViewHolder {
        public View infoView;
        public ImageButton detailButton;
        public TextView typeText;
        public TextView nameText;
        public TextView antIdText;
        public TextView leftBatteryText;
        public TextView rightBatteryText;
        public TextView statusText;
        public LinearLayout leftBatteryHolder;
        public LinearLayout rightBatteryHolder;
        public LinearLayout calibrateHolder;
        public ImageButton rightBatteryButton;
        public ImageButton calibrateButton;
        public ImageButton removeButton;
        public View rightLeftButtonView;
        public LinearLayout rightLeftButtonLayout;
        public Button leftButton;
        public Button rightButton;
        public TextView calibrateText;
    }

}
