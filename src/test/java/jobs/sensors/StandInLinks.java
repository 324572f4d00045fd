package jobs.sensors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.ble.profile.BaseDirectoryTransfer;
import app.ble.profile.MonitorClient;
import app.device.ui.DeviceListFragment;
import app.devices.DeviceManager;

import com.galmetix.app.gearconfig.start.Start;
import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import java.time.Duration;
import java.util.function.Supplier;

import standin.sensors.FrameDevice;

/** Set-up shared by the tests that reach the stand-in sensors through FitnessDeviceMonitorService. */
public final class StandInLinks {
    private StandInLinks() {
    }

    /**
     * A new monitor service that bindService reaches, with no device manager, monitor client,
     * request or connection left from an earlier test.
     */
    public static void hostMonitor(Application app) {
        DeviceManager.instance = null;
        DeviceListFragment.appManager = null;
        MonitorClient.instance = null;
        MonitorClient.serviceLink = null;
        MonitorClient.pendingAction = null;
        FitnessDeviceMonitorService.requests.clear();
        FitnessDeviceMonitorService.clients.clear();
        FitnessDeviceMonitorService.deviceConnections.clear();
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

    /** Runs the main looper for this long. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, and lets the service's threads go on, until found gives something. */
    public static <T> T await(Supplier<T> found) {
        for (int i = 0; i < 100; i++) {
            T t = found.get();
            if (t != null) return t;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            run(100);
        }
        throw new AssertionError("no answer");
    }
}
