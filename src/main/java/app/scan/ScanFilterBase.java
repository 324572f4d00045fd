/*
 * Holds the filter settings a scan callback applies. By default no name, uuid or exclusion filter
 * is set, and a minRssi of -255 admits any rssi of -255 or more.
 */
package app.scan;

import app.ble.profile.ScanCallback2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class ScanFilterBase implements ScanCallback2 {
	public short[] uuids = null;
	public ByteBuffer[] manufacturerData = null;
	public String namePrefix = null;
	public String nameContains = null;
	public String nameSuffix = null;
	public int minRssi = -255;
	public List<DeviceType> deviceTypes = new ArrayList<>();
	public List<DriveMode> sides = new ArrayList<>();
	public List<String> macAddresses = new ArrayList<>();
}
