/*
 * Screens BLE scan records for a DeviceSession. Records at or below the RSSI floor, or whose name
 * matches no prefix, are dropped, and the advertising structures of the rest are examined. Two
 * kinds of service data are decoded with PacketCodec: a page with channel 6, status 4, flags 1,
 * type 3 and a positive first payload byte adds the device to rssiByDevice and nameByDevice, while
 * other pages remove a device already held. When the held set changes, the maps are copied into
 * the listener, which then gets the name list or selects a device at once.
 */
package app.ble.profile;

import app.motion.codec.PacketCodec;
import app.motion.device.VariablePage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class BeaconFilter implements ScanCallback2 {
    /**
     * Halves of the UUID expected in the first 16 bytes of type 33 data; each half is read as a
     * little-endian long, least-significant half first.
     */
    public static final long uuidMost = UUID.fromString("5b774111-d526-7b9a-4ae7-e59d015d79ed").getMostSignificantBits();
    public static final long uuidLeast = UUID.fromString("5b774111-d526-7b9a-4ae7-e59d015d79ed").getLeastSignificantBits();
    /**
     * Maps each held device's key to its RSSI; while it is null, advertising structures are
     * skipped, so nothing is added or removed.
     */
    public HashMap<String, Integer> rssiByDevice = null;
    public HashMap<String, String> nameByDevice = null;
    public String[] wildcardNames = null;
    public short[] uuidFilter = null;
    /**
     * A record needs an RSSI strictly above this value: with -50, a record at -50 is dropped and
     * one at -49 is kept.
     */
    public int minRssi = -50;
    /**
     * True once a non-empty set was handed to the listener, so the session's maps are cleared only
     * on the first change to an empty set.
     */
    public boolean found = false;
    public boolean enabled = false;
    public FilterListener listener = null;

    public BeaconFilter(FilterListener iface) {
        listener = iface;
    }

    @Override
    public void onScanResults(ArrayList<ScanRecord> records) {
        if (!enabled)
            return;
        if (wildcardNames == null)
            wildcardNames = new String[] {"*"};
        boolean changed = false;
        for (ScanRecord r : records) {
            if (r.rssi <= minRssi) {
                continue;
            }
            // Only the first matching prefix is used; the break at the end of the match ends this
            // loop for the record.
            for (String wildcard : wildcardNames) {
                if (r.name.startsWith(wildcard) || "*".equalsIgnoreCase(wildcard)) {
                    String key = r.address;
                    if (key == null) {
                        key = r.name;
                    }
                    boolean isUuidSet = false;
                    boolean isDiscovery = false;
                    boolean isOldRecordAdv = false;
                    // Without a UUID filter every record qualifies; with one, a type 2 or 3
                    // structure must list a filtered UUID.
                    if (uuidFilter == null) {
                        isUuidSet = true;
                    }
                    for (AdStructure ad : r.adStructures) {
                        if (rssiByDevice == null)
                            continue;
                        byte[] adBytes = ad.getData();
                        ByteBuffer adbuf = ByteBuffer.wrap(adBytes);
                        adbuf.order(ByteOrder.LITTLE_ENDIAN);
                        // Service data needs the two leading bytes 0x11, 0x41, and the page is
                        // decoded from what follows. Any other page falls through and marks the
                        // record as a discovery without checking the maps.
                        if (ad.type == 22 && adBytes.length >= 9) {
                            if (adBytes[0] != 0x11 || adBytes[1] != 0x41)
                                continue;
                            VariablePage v = PacketCodec.decode(Arrays.copyOfRange(adBytes, 2, adBytes.length));
                            if (v.channel == 6 && v.status == 4 && v.flags == 1 && v.type == 3 && v.payload[0] > 0) {
                                isOldRecordAdv = true;
                                continue;
                            }
                        } else if (ad.type == 33 && adBytes.length >= 23) {
                            // The first 16 bytes must equal the fixed UUID, and the page is
                            // decoded from byte 16; a non-matching page counts only for a device
                            // already held.
                            if (adbuf.getLong(0) != uuidLeast || adbuf.getLong(8) != uuidMost)
                                continue;
                            VariablePage v = PacketCodec.decode(Arrays.copyOfRange(adBytes, 16, adBytes.length));
                            if (v.channel == 6 && v.status == 4 && v.flags == 1 && v.type == 3 && v.payload[0] > 0) {
                                isOldRecordAdv = true;
                                continue;
                            }
                            if (!rssiByDevice.containsKey(key))
                                continue;
                        } else {
                            // 16-bit service UUID lists
                            if (uuidFilter != null && (ad.type == 2 || ad.type == 3)) {
                                while (adbuf.hasRemaining()) {
                                    short uuid16 = adbuf.getShort();
                                    // binarySearch needs uuidFilter sorted ascending; with an
                                    // unsorted array a listed UUID can be missed.
                                    if (Arrays.binarySearch(uuidFilter, uuid16) > -1) {
                                        isUuidSet = true;
                                        break;
                                    }
                                }
                            }
                            continue;
                        }
                        isDiscovery = true;
                    }
                    if (isUuidSet) {
                        // A matching page adds the device once; a later match leaves its first
                        // RSSI and name in place.
                        if (isOldRecordAdv) {
                            if (!rssiByDevice.containsKey(key) || !nameByDevice.containsKey(key)) {
                                rssiByDevice.put(key, r.rssi);
                                nameByDevice.put(key, r.name);
                            }
                        } else {
                            // With no discovery page, or with a device that is not held, nothing
                            // changes and the wildcard loop ends here.
                            if (!isDiscovery || !rssiByDevice.containsKey(key))
                                break;
                            rssiByDevice.remove(key);
                            nameByDevice.remove(key);
                        }
                        changed = true;
                    }
                    break;
                }
            }
        }
        if (changed) {
            // putAll only adds and overwrites, so a device removed here stays in the session's
            // tapCounts and deviceNames until the set becomes empty.
            if (rssiByDevice != null && rssiByDevice.size() != 0) {
                if (listener != null) {
                    found = true;
                    // The cast requires the listener to be a DeviceSession; any other
                    // FilterListener throws ClassCastException.
                    DeviceSession session = (DeviceSession) listener;
                    session.hasData = true;
                    session.tapCounts.putAll(rssiByDevice);
                    session.deviceNames.putAll(nameByDevice);
                    // started mirrors the session's autoSelect. When it is false the current set
                    // goes out as a names event; when it is true the strongest device is selected
                    // right away.
                    if (!session.started) {
                        session.countdownData.clear();
                        session.countdownData.putAll(rssiByDevice);
                        session.notifyListener(DeviceSession.STATE_NAMES, session.countdownData);
                    } else {
                        session.selectTappedDevice();
                    }
                }
            } else {
                if (found && listener != null) {
                    DeviceSession session = (DeviceSession) listener;
                    session.hasData = false;
                    session.tapCounts.clear();
                    session.deviceNames.clear();
                }
                found = false;
            }
        }
    }

    public interface FilterListener {
    }
}
