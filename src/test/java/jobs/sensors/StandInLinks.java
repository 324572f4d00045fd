package jobs.sensors;

import android.app.Application;

import app.ble.profile.BaseDirectoryTransfer;
import app.ble.profile.MonitorClient;

import com.galmetix.app.gearconfig.start.Start;
import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import standin.sensors.FrameDevice;

/** Set-up shared by the tests that reach the stand-in sensors through FitnessDeviceMonitorService. */
public final class StandInLinks {
    private StandInLinks() {
    }

    /** A new monitor service that bindService reaches, with no client, request or connection left from before. */
    public static void hostMonitor(Application app) {
        FitnessDeviceMonitorService.requests.clear();
        FitnessDeviceMonitorService.clients.clear();
        FitnessDeviceMonitorService.deviceConnections.clear();
        MonitorClient.instance = null;
        MonitorClient.serviceLink = null;
        Start.hostServices(app);
    }

    /**
     * Gives a frame-protocol session the device's own service and frame characteristic (the app's
     * UUIDs for them are blank) before it registers.
     */
    public static <T extends BaseDirectoryTransfer> T ownService(T session) {
        session.primaryKey = FrameDevice.OWN_SERVICE.toString();
        session.secondaryKey = FrameDevice.OWN_FRAMES.toString();
        session.initUuids();
        session.serviceCharacteristics.remove("");
        return session;
    }
}
