/*
 * Groups an event source, an AntSpinnerState and a DeviceSession2 in one holder. The constructor
 * fills the public fields, and they stay open to reassignment.
 */
package app.device;

import ant.pair.AntSpinnerState;
import app.ble.profile.DeviceSession2;

public class DeviceBundle {
    public DeviceEvents source = null;
    public AntSpinnerState info = null;
    public DeviceSession2 connection = null;

    public DeviceBundle(DeviceEvents theSource, AntSpinnerState theInfo, DeviceSession2 theConnection) {
        source = theSource;
        info = theInfo;
        connection = theConnection;
    }
}
