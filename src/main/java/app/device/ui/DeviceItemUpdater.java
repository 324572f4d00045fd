/*
 * Merges one device's details into a DeviceListAdapter row. It looks the row up first by the
 * primary id and then by the secondary id. It then overwrites that row in place or appends a new
 * one, and asks the adapter to redraw.
 */
package app.device.ui;

import android.content.Context;

import app.ble.profile.ScanCallback2;

public class DeviceItemUpdater {

    /**
     * Target list. When it is null, addOrUpdateItem returns at once; the Context given to the
     * constructor is not kept.
     */
    public DeviceListAdapter adapter = null;

    public DeviceItemUpdater(Context context, DeviceListAdapter adapter) {
        this.adapter = adapter;
    }

    public void addOrUpdateItem(String name, String secondaryName, ScanCallback2.DeviceType deviceType, String antDeviceId, String secondaryAntDeviceId, String state, String secondaryState, String battery, String secondaryBattery, String deviceId, String secondaryDeviceId) {
        if (this.adapter == null) {
            return;
        }

        DeviceListAdapter.DeviceItem objDeviceItem;
        int position = this.adapter.positionOf(deviceId);

        // The fallback lets the second device of a pair find the row its partner already made.
        // positionOf matches either id field of each row, so a row with deviceId A and
        // secondaryDeviceId B is found by A or by B.
        if (position == DeviceListAdapter.NO_POSITION) {
            position = this.adapter.positionOf(secondaryDeviceId);
        }

        if (position == DeviceListAdapter.NO_POSITION) {
            objDeviceItem = new DeviceListAdapter.DeviceItem();
            objDeviceItem.name = name;
            objDeviceItem.secondaryName = secondaryName;
            objDeviceItem.state = state;
            objDeviceItem.secondaryState = secondaryState;
            objDeviceItem.type = deviceType;
            objDeviceItem.antId = antDeviceId;
            objDeviceItem.secondaryAntId = secondaryAntDeviceId;
            objDeviceItem.battery = battery;
            objDeviceItem.secondaryBattery = secondaryBattery;
            objDeviceItem.deviceId = deviceId;
            objDeviceItem.secondaryDeviceId = secondaryDeviceId;

            this.adapter.add(objDeviceItem);
        }
        else {
            // Every field is overwritten, ids included, so passing a null secondaryDeviceId turns
            // a paired row back into a single-device row when the list is next drawn.
            objDeviceItem = this.adapter.getItem(position);

            if (objDeviceItem != null) {
                objDeviceItem.name = name;
                objDeviceItem.secondaryName = secondaryName;
                objDeviceItem.state = state;
                objDeviceItem.secondaryState = secondaryState;
                objDeviceItem.type = deviceType;
                objDeviceItem.antId = antDeviceId;
                objDeviceItem.secondaryAntId = secondaryAntDeviceId;
                objDeviceItem.battery = battery;
                objDeviceItem.secondaryBattery = secondaryBattery;
                objDeviceItem.deviceId = deviceId;
                objDeviceItem.secondaryDeviceId = secondaryDeviceId;
            }
        }

        // Runs after both add and update; in-place field changes only reach the screen once the
        // list is redrawn.
        this.adapter.notifyDataSetChanged();
    }
}
