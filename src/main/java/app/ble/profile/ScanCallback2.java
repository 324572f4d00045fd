/*
 * Parses a raw BLE advertisement into a ScanRecord holding its AD structures, a device type, a
 * drive mode and a power and cadence reading. The ScanRecord constructor does all the work in
 * passes over the parsed structures: it splits the bytes into AdStructure objects and classifies
 * the device from advertised service UUIDs. Three more passes decode service data tagged with the
 * drive UUID through PacketCodec to get the drive mode, power and cadence. Implementations of
 * onScanResults receive the finished records in batches.
 */
package app.ble.profile;

import app.motion.codec.PacketCodec;
import app.motion.device.VariablePage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public interface ScanCallback2 {

    /**
     * Interface fields are implicitly static final; the two halves are compared with little-endian
     * longs read from service data, where bytes 0 to 7 hold the low half and bytes 8 to 15 the
     * high half.
     */
    static long driveUuidMost = UUID.fromString("5b774111-d526-7b9a-4ae7-e59d015d79ed").getMostSignificantBits();
    static long driveUuidLeast = UUID.fromString("5b774111-d526-7b9a-4ae7-e59d015d79ed").getLeastSignificantBits();

    /**
     * Gets a whole list of parsed records in one call.
     */
    void onScanResults(ArrayList<ScanRecord> records);

    enum DeviceType {
        // A device supporting BLE Cycling Power Service (0x1818)
        CYCLINGPOWERMETER,
        // A device supporting the BLE Heart Rate Service (0x180d)
        HEARTRATEMONITOR,
        // A device advertising the proprietary service 2EBE1234-20F5-EC8E-374E-FC1900003C16
        STACTRAINER,
        // Some other BLE device
        UNKNOWNDEVICE
    }

    /**
     * INVALID means no drive-UUID service data carried a recognised page; DRIVE comes from page
     * status 0x0C and NONDRIVE from 0x0B.
     */
    enum DriveMode {
        INVALID,
        DRIVE,
        NONDRIVE
    }

    /**
     * One advertising data element: its type byte and the bytes after it.
     */
    class AdStructure {
        public int type;
        public byte[] data;

        public AdStructure(int adType, byte[] adData) {
            type = adType;
            data = adData;
        }

        /**
         * Returns a copy, so callers cannot change the stored bytes through it.
         */
        public byte[] getData() {
            return data.clone();
        }
    }

    /**
     * Built once per advertisement; the constructor sets every derived field.
     */
    class ScanRecord {
        public String name = null;
        public String address = null;
        public int rssi = 0;
        public ArrayList<AdStructure> adStructures = new ArrayList<AdStructure>();
        public DeviceType deviceType = null;
        public DriveMode driveMode = null;
        public int power = 0;
        public int cadence = 0;

        /**
         * A null or empty record gives no structures, so deviceType ends up UNKNOWNDEVICE,
         * driveMode INVALID and power and cadence 0.
         */
        public ScanRecord(String name, String address, int rssi, byte[] scanRecord) {

            this.name = name;
            this.address = address;
            this.rssi = rssi;

            if (scanRecord == null || scanRecord.length == 0) {
                adStructures.clear();
            } else {

                int index = 0;
                while (index < scanRecord.length) {
                    // Each structure is a length byte, then a type byte, then length minus 1 data
                    // bytes: 02 01 06 gives type 0x01 with data {06}.
                    int length = scanRecord[index++] & 0xFF;
                    // A zero length (padding) or a length byte with nothing after it ends parsing.
                    if (length <= 0 || index >= scanRecord.length) {
                        break;
                    }
                    int type = scanRecord[index++] & 0xFF;
                    // copyOfRange zero-pads when the declared length runs past the end, so a
                    // truncated last structure keeps its declared size.
                    byte[] data = Arrays.copyOfRange(scanRecord, index, index + length - 1);
                    AdStructure adStructure = new AdStructure(type, data);

                    adStructures.add(adStructure);

                    index += length - 1;
                }
            }

            boolean hasBluetooth = false;
            boolean hasABP = false;
            boolean hasBLEDrive = false;
            boolean hasHRM = false;

            for (AdStructure ad : adStructures) {
                switch (ad.type) {
                    // Type 0x02 is an incomplete list of 16-bit service UUIDs; only the first
                    // entry is read, little-endian, so {0x18, 0x18} becomes 0x1818 and then
                    // 00001818-0000-1000-8000-00805f9b34fb.
                    case 0x02:
                        if (ad.data == null || ad.data.length < 1) {
                            break;
                        }
                        int uuid = ad.getData()[0] & 0xFF;
                        if (ad.getData().length > 1) {
                            uuid = uuid | ((ad.getData()[1] & 0xFF) << 8);
                        }
                        UUID serviceUuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid));
                        if (serviceUuid.equals(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"))) {
                            hasHRM = true;
                        }
                        if (serviceUuid.equals(UUID.fromString("00001818-0000-1000-8000-00805f9b34fb"))) {
                            hasABP = true;
                        }
                        if (serviceUuid.equals(UUID.fromString("00001826-0000-1000-8000-00805f9b34fb"))) {

                        }
                        if (serviceUuid.equals(UUID.fromString("0000fddc-0000-1000-8000-00805f9b34fb"))) {

                        }
                        break;
                    // Type 0x06 lists 128-bit service UUIDs; only the first 16 bytes are checked.
                    case 0x06:
                        if (ad.data == null || ad.data.length < 16) {
                            break;
                        }
                        UUID fullServiceUuid = UUID.fromString(uuidFromBytes(ad.getData()));
                        if (fullServiceUuid.equals(UUID.fromString("2ebe1234-20f5-ec8e-374e-fc1900003c16"))) {
                            hasBluetooth = true;
                        }
                        break;

                    // Type 0x21 is service data with a 128-bit UUID: the first 16 bytes are the
                    // UUID and the rest is the data.
                    case 0x21:
                        if (ad.data == null || ad.data.length < 16) {
                            break;
                        }
                        UUID deviceUuid = UUID.fromString(uuidFromBytes(ad.getData()));
                        if (deviceUuid.equals(UUID.fromString("5b774111-d526-7b9a-4ae7-e59d015d79ed"))) {
                            hasBLEDrive = true;
                        }
                        if (deviceUuid.equals(UUID.fromString("2ebe1234-20f5-ec8e-374e-fc1900003c16"))) {
                            hasBluetooth = true;
                        }
                        break;
                    default:
                        break;
                }
            }

            // The order settles overlaps: a device with the drive UUID plus both 0x1818 and 0x180d
            // is classed as CYCLINGPOWERMETER.
            if (hasBLEDrive && hasABP) {
                deviceType = DeviceType.CYCLINGPOWERMETER;
            } else if (hasBLEDrive && hasHRM) {
                deviceType = DeviceType.HEARTRATEMONITOR;
            } else if (hasBluetooth && hasABP) {
                deviceType = DeviceType.STACTRAINER;
            } else {
                deviceType = DeviceType.UNKNOWNDEVICE;
            }

            // 0xFF marks no match; a later matching structure overwrites an earlier one.
            int driveStatus = 0xFF;
            for (AdStructure ad : adStructures) {
                byte[] data = ad.getData();

                ByteBuffer buf = ByteBuffer.wrap(data);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                switch (ad.type) {
                    case 0x21:
                        // Needs the 16 UUID bytes plus at least 7 more; the UUID is matched as two
                        // little-endian longs, low half first.
                        if (data.length >= 23 && buf.getLong(0) == driveUuidLeast && buf.getLong(8) == driveUuidMost) {
                            // Only the bytes after the UUID are decoded; a null page means they
                            // did not decode and the structure is skipped.
                            VariablePage rxPage = PacketCodec.decode(Arrays.copyOfRange(data, 16, data.length));
                            if (rxPage == null) {
                                break;
                            }

                            if (rxPage.type == 0x03 && rxPage.channel == 0 && rxPage.status == 0x0B && rxPage.flags == 0x01) {
                                driveStatus = 0;
                            }
                            if (rxPage.type == 0x03 && rxPage.channel == 0 && rxPage.status == 0x0C && rxPage.flags == 0x01) {
                                driveStatus = 1;
                            }

                        }
                        break;
                    default:
                        break;
                }
            }

            if (driveStatus == 1) {
                driveMode = DriveMode.DRIVE;
            } else if (driveStatus == 0) {
                driveMode = DriveMode.NONDRIVE;
            } else {
                driveMode = DriveMode.INVALID;
            }
            // -1 cannot collide with a real reading because the packed value is at most
            // 0xFFFFFFFF, which a long holds as positive.
            long stackedPower = -1;
            for (AdStructure ad : adStructures) {
                byte[] data = ad.getData();

                ByteBuffer buf = ByteBuffer.wrap(data);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                switch (ad.type) {
                    case 0x21:
                        if (data.length >= 23 && buf.getLong(0) == driveUuidLeast && buf.getLong(8) == driveUuidMost) {

                            VariablePage rxPage = PacketCodec.decode(Arrays.copyOfRange(data, 16, data.length));
                            // Pages with fewer than four payload bytes are skipped here, though
                            // the drive-mode pass above accepts them.
                            if (rxPage == null || rxPage.payload == null || rxPage.payload.length < 4) {
                                break;
                            }

                            if (rxPage.type == 0x03 && rxPage.channel == 0 && rxPage.status == 0x0B && rxPage.flags == 0x01) {
                                // Payload bytes 0 and 1 form the high 16 bits and bytes 2 and 3
                                // the low 16, each pair little-endian: {0xC8, 0x00, 0x5A, 0x00}
                                // packs to 0x00C8005A.
                                stackedPower = ((((long) (rxPage.payload[0] & 0xFF)) | (((long) (rxPage.payload[1] & 0xFF)) << 8)) & 0xFFFF) << 16;
                                stackedPower |= (((long) (rxPage.payload[2] & 0xFF)) | (((long) (rxPage.payload[3] & 0xFF)) << 8)) & 0xFFFF;
                            }
                            if (rxPage.type == 0x03 && rxPage.channel == 0 && rxPage.status == 0x0C && rxPage.flags == 0x01) {
                                stackedPower = ((((long) (rxPage.payload[0] & 0xFF)) | (((long) (rxPage.payload[1] & 0xFF)) << 8)) & 0xFFFF) << 16;
                                stackedPower |= (((long) (rxPage.payload[2] & 0xFF)) | (((long) (rxPage.payload[3] & 0xFF)) << 8)) & 0xFFFF;

                            }

                        }
                        break;
                    default:
                        break;
                }
            }

            if ((stackedPower != -1)) {
                // Power is the high half: 0x00C8005A gives 200.
                power = (int) ((stackedPower >> 16) & 0xFFFF);
            } else {
                power = 0;
            }
            // Same decoding as the power pass; only the half that is kept differs.
            long stackedCadence = -1;
            for (AdStructure ad : adStructures) {
                byte[] data = ad.getData();

                ByteBuffer buf = ByteBuffer.wrap(data);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                switch (ad.type) {
                    case 0x21:
                        if (data.length >= 23 && buf.getLong(0) == driveUuidLeast && buf.getLong(8) == driveUuidMost) {

                            VariablePage rxPage = PacketCodec.decode(Arrays.copyOfRange(data, 16, data.length));
                            if (rxPage == null || rxPage.payload == null || rxPage.payload.length < 4) {
                                break;
                            }

                            if (rxPage.type == 0x03 && rxPage.channel == 0 && rxPage.status == 0x0B && rxPage.flags == 0x01) {
                                stackedCadence = ((((long) (rxPage.payload[0] & 0xFF)) | (((long) (rxPage.payload[1] & 0xFF)) << 8)) & 0xFFFF) << 16;
                                stackedCadence |= (((long) (rxPage.payload[2] & 0xFF)) | (((long) (rxPage.payload[3] & 0xFF)) << 8)) & 0xFFFF;
                            }
                            if (rxPage.type == 0x03 && rxPage.channel == 0 && rxPage.status == 0x0C && rxPage.flags == 0x01) {
                                stackedCadence = ((((long) (rxPage.payload[0] & 0xFF)) | (((long) (rxPage.payload[1] & 0xFF)) << 8)) & 0xFFFF) << 16;
                                stackedCadence |= (((long) (rxPage.payload[2] & 0xFF)) | (((long) (rxPage.payload[3] & 0xFF)) << 8)) & 0xFFFF;

                            }

                        }
                        break;
                    default:
                        break;
                }
            }

            if (stackedCadence != -1) {
                // Cadence is the low half: 0x00C8005A gives 90.
                cadence = (int) (stackedCadence & 0xFFFF);
            } else {
                cadence = 0;
            }
        }

        /**
         * Both longs are read little-endian and the second becomes the UUID's high half, so the 16
         * bytes are taken in fully reversed order, the byte order BLE uses for 128-bit UUIDs;
         * callers pass at least 16 bytes so both reads succeed.
         */
        public String uuidFromBytes(byte[] bytes) {
            ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            long most = buf.getLong();
            long least = buf.getLong();
            return (new java.util.UUID(least, most)).toString();
        }
    }
}
