package bluetooth.scan;

import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

/**
 * Delayed check for one connection key. It reports state 6 with 2 only if the connection exists,
 * is still in use and has its gatt.
 */
public class DeviceConnectTask implements Runnable {

    public final FitnessDeviceMonitorService service;
    public final String deviceKey;

    public DeviceConnectTask(FitnessDeviceMonitorService monitorService, String key) {
        this.service = monitorService;
        this.deviceKey = key;
    }

    @Override
    public void run()
    {
        FitnessDeviceMonitorService.DeviceConnection conn = FitnessDeviceMonitorService.deviceConnections.get(deviceKey);
        if (conn != null)
        {
            if (conn.refCount > 0 && conn.gatt != null)
            {
                service.updateConnectionState(conn.gatt, 6, 2);
            }
        }
    }
}
