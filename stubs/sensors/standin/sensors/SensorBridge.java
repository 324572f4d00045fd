package standin.sensors;

import app.motion.device.VariablePage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sensor bridge that pairs ANT+ sensors: the frame protocol on the own service
 * (FrameDevice) with its settings file 0xF001 (written and read back by the app), device
 * information, battery and name. A search (group 3, command 3) is answered, and each ANT+ sensor
 * in range (addSensor) is reported as a group-3 page 1: three bytes, an 8-byte serial starting 'C',
 * the ANT+ device type and the device number; command 0x0C ends the search.
 */
public class SensorBridge extends FrameDevice {
    public static final int SETTINGS_FILE = 0xF001;

    public final List<int[]> sensorsInRange = new ArrayList<>();
    public boolean searching;

    public SensorBridge(String address, String name, int rssi) {
        super(address, name, rssi);
    }

    /** An ANT+ sensor (device type, e.g. 0x78 heart rate, 0x0B power; device number) in range. */
    public void addSensor(int deviceType, int deviceNumber) {
        sensorsInRange.add(new int[]{deviceType, deviceNumber});
        if (searching) report(deviceType, deviceNumber);
    }

    private void report(int deviceType, int deviceNumber) {
        send(3, 1, new byte[]{0, 0, 0, 'C', 0, 0, 0, (byte) deviceNumber, (byte) (deviceNumber >> 8), 0, 0,
                (byte) deviceType, (byte) deviceNumber, (byte) (deviceNumber >> 8)});
    }

    @Override
    protected boolean onCommand(int group, int command, VariablePage page) {
        if (group != 3 || (command != 3 && command != 0x0C)) return false;
        send(3, command | 0x80, new byte[0]);
        searching = command == 3;
        if (searching) {
            for (int[] sensor : sensorsInRange) report(sensor[0], sensor[1]);
        }
        return true;
    }

    @Override
    protected void advertising(ByteArrayOutputStream out) {
        ad(out, 0x21, uuidBytes(OWN_SERVICE));
    }
}
