/*
 * Scan callback for the monitor service. Each result, single or batched, goes through
 * handleResult, which records the device and its latest RSSI and raw record bytes by address.
 * During a targeted scan, a long run of already-seen results ends the scan early through the
 * scan-timeout task. During an untargeted scan in progress, devices are gathered and sent on in
 * batches.
 */
package bluetooth.scan;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import java.util.List;

public class DeviceTracker extends ScanCallback {
    public final FitnessDeviceMonitorService monitor;
    /**
     * Count of results in a row from already-known addresses; a new address resets it to 0.
     */
    public int unchangedCount = 0;
    public long lastBatchTime = 0;
    public long currentTime = 0;

    public DeviceTracker(FitnessDeviceMonitorService service) {
        this.monitor = service;
    }

    @TargetApi(21)
    public final void handleResult(ScanResult scanResult) {
        // Size before this result, used to tell whether the result added a device.
        int beforeSize = monitor.discoveredDevices.size();
        String address = scanResult.getDevice().getAddress();

        if (!monitor.discoveredDevices.containsKey(address)) {
            monitor.discoveredDevices.put(address, scanResult.getDevice());
            unchangedCount = 0;
        } else {
            ++unchangedCount;
        }

        if (scanResult.getScanRecord() != null) {
            monitor.scanResults.put(address, new FitnessDeviceMonitorService.ScanResult2(scanResult.getRssi(), scanResult.getScanRecord().getBytes()));
        } else {
            monitor.scanResults.put(address, new FitnessDeviceMonitorService.ScanResult2(scanResult.getRssi(), new byte[0]));
        }


        if (monitor.targetedScan && monitor.discoveredDevices.size() > 0) {
            // matchKnownDevices runs first on every targeted result. An early stop needs no match,
            // an unchanged non-empty map and more than 10 repeats, for example the 11th known
            // result in a row.
            if (!monitor.matchKnownDevices() && beforeSize > 0 && monitor.discoveredDevices.size() == beforeSize && unchangedCount > 10) {
                // Removing the pending timeout before posting it makes it run now instead of also
                // at its scheduled time.
                monitor.handler.removeCallbacks(monitor.scanTimeoutTask);
                monitor.handler.post(monitor.scanTimeoutTask);
            }
        } else if (!monitor.targetedScan && monitor.scanProgress) {
            monitor.pendingDevices.put(address, scanResult.getDevice());
            currentTime = System.currentTimeMillis();
            // deliver collected devices at most every 80 ms
            if (currentTime - lastBatchTime > 80) {
                // lastBatchTime starts at 0, so the first result is sent at once; later results
                // within 80 ms wait in pendingDevices until a later result flushes them.
                monitor.sendScanResults(monitor.pendingDevices);
                lastBatchTime = currentTime;
                monitor.pendingDevices.clear();
            }
        }

    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
        for (ScanResult r : results) {
            handleResult(r);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        handleResult(result);
    }
}
