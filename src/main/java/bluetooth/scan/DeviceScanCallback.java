/*
 * Handles BLE scan results for the monitor service by recording each device by MAC address with
 * its latest RSSI and advertising bytes. It then either ends a targeted scan early or sends
 * batches of newly seen devices.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

public class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {

    public int duplicateCount;
    public long lastBatchTime;
    public long currentTime;

    public final FitnessDeviceMonitorService service;

    public DeviceScanCallback(FitnessDeviceMonitorService service) {
        this.service = service;
        this.duplicateCount = 0;
        this.lastBatchTime = 0;
        this.currentTime = 0;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] b) {

        // duplicateCount counts sightings of already-known addresses since the last new device
        // appeared.
        int previous = service.discoveredDevices.size();

        String mac = device.getAddress();
        if (!service.discoveredDevices.containsKey(mac)) {
            service.discoveredDevices.put(mac, device);
            duplicateCount = 0;
        } else {
            duplicateCount++;
        }

        //save rssi and adv data
        service.scanResults.put(mac, new FitnessDeviceMonitorService.ScanResult2(rssi, b));

        if (service.targetedScan && service.discoveredDevices.size() > 0) {

            // finish the scan early once only already seen devices keep showing up
            if (!service.matchKnownDevices()) {
                if (previous > 0) {
                    int cnt = service.discoveredDevices.size();
                    if (cnt == previous) {
                        // In a targeted scan with no known device matched, more than 10 repeat
                        // sightings in a row trigger the timeout task at once; removeCallbacks
                        // first drops its pending delayed copy.
                        if (duplicateCount > 10) {
                            service.handler.removeCallbacks(service.scanTimeoutTask);
                            service.handler.post(service.scanTimeoutTask);
                        }
                    }
                }
            }

        } else if (!service.targetedScan) {
            if (service.scanProgress) {
                service.pendingDevices.put(mac, device);

                currentTime = System.currentTimeMillis();

                // lastBatchTime starts at 0, so the first result is sent at once; later devices
                // stay pending until a callback arrives more than 80 ms after the last send.
                if ((currentTime - lastBatchTime) > 80) {//send the collected devices at most every 80 ms
                    service.sendScanResults(service.pendingDevices);
                    lastBatchTime = currentTime;
                    service.pendingDevices.clear();
                }
            }
        }
    }
}
