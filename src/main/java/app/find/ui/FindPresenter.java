/*
 * Rebuilds a list of at most two devices from the static DeviceManager info, hands it to a
 * FindDeviceAdapter shown in the view's RecyclerView, and relays status changes between the UI and
 * a FindDevicePresenter tracker. The tracker and adapter are created in onRequestCancelled, which
 * calls fragment.getActivity() and so needs the fragment set by the two-argument constructor and
 * not nulled by onRequestStarted. toggleDevice asks the tracker to flip a device's listed flag.
 * onDeviceUpdated and onDevicesLoaded then refresh the list and redraw map markers through
 * FindView. onRequestFinished drops the tracker's references.
 */
package app.find.ui;

import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.devices.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Responsible for incoming events redirection, forwards updates to the UI
 *
 */
public class FindPresenter implements FindContract, FindDeviceAdapter.FindDeviceListener, FindDevicePresenter.DeviceCallback {

    public Fragment fragment = null;
    public FindDeviceView view = null;
    public FindDeviceAdapter adapter = null;
    public FindDevicePresenter tracker = null;
    /**
     * Rebuilt in place by refreshDeviceList; each map holds device_name, device_serial,
     * device_status (LOST or FOUND) and device_mac, and the adapter is constructed with this list.
     */
    public List<HashMap<String, String>> devices = new ArrayList<>();

    public FindPresenter(Fragment host, FindDeviceView view) {
        this.fragment = host;
        this.view = view;
    }

    public FindPresenter() {
    }

    @Override
    public void onRequestStarted() {
        // After this, onRequestCancelled needs the fragment and view set again.
        fragment = null;
        view = null;
    }

    @Override
    public void onRequestCancelled() {
        // The list is filled first so that the adapter and the LOST sync loop below see current
        // data.
        refreshDeviceList();
        // Register device tracker
        tracker = new FindDevicePresenter(fragment.getActivity(), this);
        // Register recycle view adapter for updating device list
        adapter = new FindDeviceAdapter(fragment.getActivity(), devices);
        // Gives the adapter this presenter, which implements FindDeviceListener, as its callback
        // target.
        adapter.fragment = this;
        // Sync trackers to get latest known status, pin devices on the map
        for (HashMap<String, String> device : devices) {
            // Only devices whose listed flag is set, and so carry the status LOST, get their
            // location fetched.
            if (device.get("device_status").equals("LOST")) {
                String serial = device.get("device_serial");
                String mac = device.get("device_mac");
                if (tracker != null && serial != null) {
                    tracker.fetchDeviceStatus(mac, serial);
                }
            }
        }
        if (view != null) {
            // view must be a FindView here, otherwise the cast throws ClassCastException.
            FindView findView = (FindView) view;
            findView.updateTitle();
            androidx.appcompat.app.ActionBar handle = ((androidx.appcompat.app.AppCompatActivity) fragment.getActivity()).getSupportActionBar();
            if (fragment != null && handle != null) {
                // false turns on the home-as-up and show-home action bar options.
                findView.applyMapSettings(false, handle);
            }
            RecyclerView list = findView.deviceList;
            if (list != null) {
                list.setAdapter(adapter);
            }
            findView.updateEmptyState(devices);
        }
    }

    @Override
    public void onRequestFinished() {
        // Release the tracker's references
        if (tracker != null) {
            // The tracker stays assigned, but it no longer holds the context, this presenter or
            // the API client.
            tracker.context = null;
            tracker.listener = null;
            tracker.apiClient = null;
        }
    }

    /**
     * Updates device markers once their locations are loaded
     */
    @Override
    public void onDevicesLoaded(String serial, String mac, String error, List<FindDevicePresenter.DeviceRecord> list) {
        // An error only shows a short toast, when the view, fragment and activity exist, and
        // leaves the markers unchanged.
        if (error != null) {
            if (view != null && fragment != null) {
                if (fragment.getActivity() != null) {
                    Toast.makeText(fragment.getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        FindDeviceView deviceView = view;
        if (deviceView != null) {
            ((FindView) deviceView).updateMarkers(mac, list);
            // Clear the map and redraw the markers; a map not ready yet draws them when it is
            FindView findView = (FindView) view;
            // Without a map yet, only the markers map is updated, and onMapReady draws it when the
            // map first arrives.
            if (findView.googleMap != null) {
                findView.googleMap.clear();
                // findView is passed in here; its onMapReady redraws every marker from the markers map.
                findView.mapView.getMapAsync(findView);
            }
        }
    }

    @Override
    public void onRegisterError(String serial, String mac, String error) {
    }

    @Override
    public void onUnregisterError(String serial, String mac, String error) {
    }

    /**
     * Refreshes the device list and the map after a device status change
     */
    @Override
    public void onDeviceUpdated(String serial, String mac, String error) {
        if (error != null) {
            if (view != null && fragment != null) {
                if (fragment.getActivity() != null) {
                    Toast.makeText(fragment.getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        // Rebuilding from DeviceManager picks up the flipped markerListed flag as the new LOST or
        // FOUND status.
        refreshDeviceList();
        if (adapter != null) {
            // Copy the refreshed status into the adapter's items
            for (HashMap<String, String> item : adapter.devices) {
                for (HashMap<String, String> device : devices) {
                    // Items are matched by serial; e.g. if the refreshed list shows serial X as
                    // LOST, the adapter item for X gets device_status LOST before
                    // notifyDataSetChanged redraws the rows.
                    if (item.get("device_serial").equals(device.get("device_serial"))) {
                        item.put("device_status", device.get("device_status"));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
        if (view != null) {
            ((FindView) view).updateEmptyState(devices);
        }
        // Without a mac no map work is done, though the list refresh above has already happened.
        if (mac == null) {
            return;
        }
        // Update tracker status
        String status = "";
        // Looks for an entry whose device_serial equals the mac argument; if none matches, status
        // stays empty and neither branch below runs.
        for (HashMap<String, String> device : devices) {
            String device_serial = device.get("device_serial");
            if (device_serial.equals(mac)) {
                status = device.get("device_status");
                break;
            }
        }
        // A LOST device gets a fresh location fetch, while a FOUND one has its markers removed and
        // the map cleared and redrawn.
        if (status.equals("LOST")) { // Show updated device on map
            if (tracker != null) {
                tracker.fetchDeviceStatus(serial, mac);
            }
        } else if (status.equals("FOUND")) { // Delete device from map
            if (view != null) {
                ((FindView) view).updateMarkers(mac, null);
                FindView findView = (FindView) view;
                if (findView.googleMap != null) {
                    findView.googleMap.clear();
                    findView.mapView.getMapAsync(findView);
                }
            }
        }
    }

    /**
     * Rebuilds the device list from the cached device info
     */
    public final void refreshDeviceList() {
        // The order is fixed: the own device first, then the other one, each only when it is
        // registered on the server and its chip is enabled; with neither, the list stays empty and
        // the view shows the no-device text.
        devices.clear();
        // My Gear
        if (DeviceManager.PowerDeviceInfo.registeredServer &&
                DeviceManager.PowerDeviceInfo.chipEnabled) {
            HashMap<String, String> map = new HashMap<>();
            map.put("device_name", DeviceManager.PowerDeviceInfo.deviceName);
            map.put("device_serial", DeviceManager.PowerDeviceInfo.serialNumber);
            // markerListed true maps to LOST, false to FOUND.
            map.put("device_status", (DeviceManager.PowerDeviceInfo.markerListed) ? "LOST" : "FOUND");
            map.put("device_mac", DeviceManager.PowerDeviceInfo.deviceMac);
            devices.add(map);
        };
        // Other Gear
        if (DeviceManager.OtherPowerDeviceInfo.registeredServer &&
                DeviceManager.OtherPowerDeviceInfo.chipEnabled) {
            HashMap<String, String> map = new HashMap<>();
            map.put("device_name", DeviceManager.OtherPowerDeviceInfo.deviceName);
            map.put("device_serial", DeviceManager.OtherPowerDeviceInfo.serialNumber);
            map.put("device_status", (DeviceManager.OtherPowerDeviceInfo.markerListed) ? "LOST" : "FOUND");
            map.put("device_mac", DeviceManager.OtherPowerDeviceInfo.deviceMac);
            devices.add(map);
        };
    }

    @Override
    public void toggleDevice(String serial) {
        // The serial is matched against the own device first, then the other; a serial matching
        // neither, or a null tracker, does nothing.
        String mySerial = DeviceManager.PowerDeviceInfo.serialNumber;
        if (mySerial != null && mySerial.equals(serial)) {
            if (tracker != null) {
                boolean status = DeviceManager.PowerDeviceInfo.markerListed;
                String mac = DeviceManager.PowerDeviceInfo.deviceMac;
                // Sends the inverse of the current flag, so a LOST device (true) is asked to
                // become unlisted (false).
                tracker.updateDeviceStatus(mac, serial, !status);
            }
            return;
        }
        String others = DeviceManager.OtherPowerDeviceInfo.serialNumber;
        if (others != null && others.equals(serial)) {
            if (tracker != null) {
                boolean status = DeviceManager.OtherPowerDeviceInfo.markerListed;
                String mac = DeviceManager.OtherPowerDeviceInfo.deviceMac;
                tracker.updateDeviceStatus(mac, serial, !status);
            }
        }
    }
}
