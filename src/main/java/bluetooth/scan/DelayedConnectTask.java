/*
 * Posted runnable that subscribes to a device's GATT services, but only when the service's
 * descriptor write queue is empty, the request exists with state 1, and a connection with a
 * non-null gatt is registered under its address.
 */
package bluetooth.scan;

import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

public class DelayedConnectTask implements Runnable {

    public final FitnessDeviceMonitorService service;
    public final FitnessDeviceMonitorService.DeviceRequest device;

    public DelayedConnectTask(FitnessDeviceMonitorService service, FitnessDeviceMonitorService.DeviceRequest device) {
        this.service = service;
        this.device = device;
    }

    @Override
    public void run() {
        // If any check fails, run does nothing, and nothing is retried from here.
        if (service.descriptorWriteQueue.isEmpty() && device != null && device.state == 1) {
            if (device.address != null) {
                if (FitnessDeviceMonitorService.deviceConnections.get(device.address) != null) {
                    if (FitnessDeviceMonitorService.deviceConnections.get(device.address).gatt != null) {
                        FitnessDeviceMonitorService.subscribeToServices(service, FitnessDeviceMonitorService.deviceConnections.get(device.address).gatt);
                    }
                }
            }

        }
    }
}
