/*
 * Ends a scan: it stops the LE scanner, adds devices from existing connections to the discovered
 * set, and reports that set when a scan was started or in progress. For a targeted scan it then
 * settles each pending request. Found addresses are connected, and when some request has no
 * address, every unconnected discovered device is connected. Requests whose address was not found
 * and whose state is 0 are reported and deleted, and the scan maps are cleared.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothDevice;

import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import java.util.ArrayList;
import java.util.Set;

public class ScanStopTask implements Runnable {
    
    public final FitnessDeviceMonitorService service;

    public ScanStopTask(FitnessDeviceMonitorService monitorService) {
        this.service = monitorService;
    }
    
    @Override
    public void run() {
        service.scanning = false;
        // getBluetoothLeScanner can return null, for example with Bluetooth off, in which case no
        // stop is sent.
        if (service.bluetoothAdapter.getBluetoothLeScanner() != null)
            service.bluetoothAdapter.getBluetoothLeScanner().stopScan(service.scanCallback);
        for (String deviceName : FitnessDeviceMonitorService.deviceConnections.keySet()) {
            if (!service.discoveredDevices.containsKey(deviceName)) {
                // Connected devices keep a place in the results, taken from the gatt when present
                // and otherwise from the stored device.
                service.discoveredDevices.put(deviceName, FitnessDeviceMonitorService.deviceConnections.get(deviceName).gatt != null ? FitnessDeviceMonitorService.deviceConnections.get(deviceName).gatt.getDevice() : FitnessDeviceMonitorService.deviceConnections.get(deviceName).device);
                // RSSI -1 with a null record marks an entry that came from a connection rather
                // than from this scan.
                service.scanResults.put(deviceName, new FitnessDeviceMonitorService.ScanResult2(-1, null));
            }
        }
        if (service.scanStarted || service.scanProgress) {
            service.sendScanResults(service.discoveredDevices);
        }
        if (service.targetedScan) {
            Set<String> devices;
            ArrayList<Integer> keysToDelete = new ArrayList<>();
            boolean hasUnknownDeviceRequests = false;
            for (int i = 0; i < FitnessDeviceMonitorService.requests.size(); i++) {
                FitnessDeviceMonitorService.DeviceRequest request = FitnessDeviceMonitorService.requests.valueAt(i);
                if (request == null)
                    continue;
                if (service.discoveredDevices.get(request.address) != null) {
                    // The request's index i, not its key, is passed to connectDevice.
                    service.connectDevice(service.discoveredDevices.get(request.address), i);

                } else if (request.address == null) {
                    // Requests without an address are set to state 1 and are served below by
                    // connecting discovered devices.
                    request.state = 1;
                    hasUnknownDeviceRequests = true;
                } else {
                    if (request.state == 0) {
                        // Keys are gathered here and deleted after the walk, so deletions do not
                        // disturb the index loop.
                        keysToDelete.add(FitnessDeviceMonitorService.requests.keyAt(i));
                    }
                }
            }
            if (hasUnknownDeviceRequests) {
                for (BluetoothDevice device : service.discoveredDevices.values()) {
                    if (device == null) continue;
                    String deviceName = device.getName() != null ? device.getName() : device.getAddress();
                    devices = FitnessDeviceMonitorService.deviceConnections.keySet();
                    // A device is connected only when its name, or its address if it has no name,
                    // is not yet a deviceConnections key.
                    if (!devices.contains(deviceName)) {
                        service.connectDevice(device, -1);
                    }
                }
            }
            if (keysToDelete.size() > 0) {
                for (int key : keysToDelete) {
                    // Each dropped request's state is sent before the request is deleted.
                    service.sendRequestState(FitnessDeviceMonitorService.requests.get(key));
                    FitnessDeviceMonitorService.requests.delete(key);
                }
            }
            // The scan maps are cleared only for targeted scans; otherwise they keep their
            // entries.
            service.discoveredDevices.clear();
            service.scanResults.clear();
            service.pendingDevices.clear();
            service.targetedScan = false;
        }
    }

}
