package standin.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.ble.profile.ScanCallback2;
import app.motion.codec.PacketCodec;
import app.motion.device.ByteUtils;
import app.motion.device.Record;
import app.motion.device.VariablePage;
import app.motion.protocol.BcpStatus;
import app.motion.protocol.BikeSensorData;
import app.motion.protocol.HeartRateData;
import app.motion.protocol.IndoorBikeData;

import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The stand-in sensors driven through FitnessDeviceMonitorService's Messenger protocol, the way
 * MonitorClient drives it, with the app's own decoders reading what they send.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    Application context;
    Messenger monitor;
    final List<Message> replies = new ArrayList<>();
    Messenger replyTo;
    FitnessDeviceMonitorService service;

    @Before
    public void bindMonitor() throws RemoteException {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        FitnessDeviceMonitorService.requests.clear();
        FitnessDeviceMonitorService.clients.clear();
        FitnessDeviceMonitorService.deviceConnections.clear();
        // Held here as the system holds a running service: its handler only keeps a weak reference.
        service = Robolectric.setupService(FitnessDeviceMonitorService.class);
        monitor = new Messenger(service.onBind(new Intent()));
        replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        send(43690, 0, null);
    }

    void send(int what, int key, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.arg1 = 1;
        msg.arg2 = key;
        msg.replyTo = replyTo;
        if (data != null) msg.setData(data);
        monitor.send(msg);
    }

    void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Replies of one kind, in order, taken from the list. */
    List<Bundle> take(int what) {
        // The service's own threads may answer a little later than the main looper's time.
        for (int i = 0; i < 50 && replies.stream().noneMatch(m -> m.what == what); i++) {
            run(100);
        }
        List<Bundle> found = new ArrayList<>();
        for (Message m : new ArrayList<>(replies)) {
            if (m.what == what) {
                found.add(m.getData());
                replies.remove(m);
            }
        }
        return found;
    }

    /** The values the device sent for a characteristic (notifications and read answers). */
    List<byte[]> data(UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        for (Bundle b : take(2)) {
            if (characteristic.toString().equals(b.getString("CHANGE_DATA_TYPE"))) values.add(b.getByteArray("CHANGE_DATA"));
        }
        return values;
    }

    void connect(Sensor sensor, int key, UUID service, UUID... characteristics) throws RemoteException {
        Bundle b = new Bundle();
        b.putString("bledevname", sensor.address);
        b.putStringArray("bleservice", new String[]{service.toString()});
        String[] chars = new String[characteristics.length];
        for (int i = 0; i < chars.length; i++) chars[i] = characteristics[i].toString();
        b.putStringArray(service.toString(), chars);
        send(2, key, b);
        run(1000);
        List<Bundle> states = take(3);
        assertEquals(2, states.get(states.size() - 1).getInt("CHANGE_STATE_NEWSTATE"));
        assertEquals(0, states.get(states.size() - 1).getInt("CHANGE_STATE_STATUS"));
        assertEquals(1, take(5).size());
    }

    void read(int key, UUID service, UUID characteristic) throws RemoteException {
        Bundle b = new Bundle();
        b.putString("sendsvr", service.toString());
        b.putString("sendchar", characteristic.toString());
        send(65535, key, b);
        run(100);
    }

    void write(int key, UUID service, UUID characteristic, byte[] value) throws RemoteException {
        Bundle b = new Bundle();
        b.putString("sendsvr", service.toString());
        b.putString("sendchar", characteristic.toString());
        b.putByteArray("senddata", value);
        b.putBoolean("sendwrsp", true);
        send(65535, key, b);
        run(100);
        List<Bundle> status = take(4);
        assertEquals(characteristic.toString(), status.get(0).getString("WRITE_DATA_TYPE"));
        assertEquals(0, status.get(0).getInt("WRITE_STATUS", -1));
    }

    static HashMap<String, byte[]> values(UUID characteristic, byte[] value) {
        HashMap<String, byte[]> map = new HashMap<>();
        map.put(characteristic.toString(), value);
        return map;
    }

    @Test
    public void scanFindsEachSensorWithWhatItAdvertises() throws RemoteException {
        PowerMeter meter = new PowerMeter("00:11:22:33:44:01", "Crank R", -60, true);
        HeartRateMonitor hrm = new HeartRateMonitor("00:11:22:33:44:02", "Heart", -70);
        SmartTrainer trainer = new SmartTrainer("00:11:22:33:44:03", "Trainer", -55);
        meter.powerOn(context);
        hrm.powerOn(context);
        trainer.powerOn(context);
        Bundle scan = new Bundle();
        scan.putInt("scanperiod", 1000);
        send(1, 0, scan);
        run(100);
        meter.power(250, 90);
        run(1500);

        Bundle result = take(1).get(0);
        ArrayList<String> macs = result.getStringArrayList("SCAN_RESULT_MAC");
        HashMap<String, ScanCallback2.ScanRecord> records = new HashMap<>();
        for (int i = 0; i < macs.size(); i++) {
            records.put(macs.get(i), new ScanCallback2.ScanRecord(result.getStringArrayList("SCAN_RESULT").get(i), macs.get(i),
                    result.getIntArray("SCAN_RESULT_RSSI")[i], result.getByteArray("SCAN_RESULT_AD" + macs.get(i))));
        }
        ScanCallback2.ScanRecord power = records.get(meter.address);
        assertEquals(ScanCallback2.DeviceType.CYCLINGPOWERMETER, power.deviceType);
        assertEquals(ScanCallback2.DriveMode.DRIVE, power.driveMode);
        assertEquals(250, power.power);
        assertEquals(90, power.cadence);
        assertEquals("Crank R", power.name);
        assertEquals(-60, power.rssi);
        assertEquals(ScanCallback2.DeviceType.HEARTRATEMONITOR, records.get(hrm.address).deviceType);
        assertEquals(ScanCallback2.DeviceType.STACTRAINER, records.get(trainer.address).deviceType);
    }

    @Test
    public void heartRateMonitorConnectsReadsAndNotifies() throws RemoteException {
        HeartRateMonitor hrm = new HeartRateMonitor("00:11:22:33:44:02", "Heart", -70);
        hrm.powerOn(context);
        connect(hrm, 11, HeartRateMonitor.HEART_RATE, HeartRateMonitor.MEASUREMENT);

        hrm.battery(64);
        read(11, Sensor.BATTERY, Sensor.BATTERY_LEVEL);
        assertArrayEquals(new byte[]{64}, data(Sensor.BATTERY_LEVEL).get(0));

        hrm.heartRate(142, 820);
        run(100);
        HeartRateData hr = new HeartRateData();
        hr.update(values(HeartRateMonitor.MEASUREMENT, data(HeartRateMonitor.MEASUREMENT).get(0)));
        assertEquals(142, hr.bpm);
        assertEquals(Integer.valueOf(820), hr.rrIntervals.get(0));
    }

    @Test
    public void powerMeterAnswersControlPointAndNotifiesPower() throws RemoteException {
        PowerMeter meter = new PowerMeter("00:11:22:33:44:01", "Crank L", -60, false);
        meter.powerOn(context);
        connect(meter, 12, PowerMeter.CYCLING_POWER, PowerMeter.MEASUREMENT, PowerMeter.CONTROL_POINT);

        meter.zeroOffset(1711);
        write(12, PowerMeter.CYCLING_POWER, PowerMeter.CONTROL_POINT, new byte[]{0x0C});
        BcpStatus status = new BcpStatus();
        status.parseBcpCharacteristic(values(PowerMeter.CONTROL_POINT, data(PowerMeter.CONTROL_POINT).get(0)));
        assertEquals(1711, status.offset);

        meter.power(310, 95);
        meter.power(305, 95);
        run(100);
        BikeSensorData power = new BikeSensorData();
        power.update(values(PowerMeter.MEASUREMENT, data(PowerMeter.MEASUREMENT).get(1)));
        assertEquals(305, power.power);
        assertEquals(2, power.crankRevs);
        assertEquals(2 * (61440 / 95), power.crankRevTime);

        read(12, PowerMeter.CYCLING_POWER, PowerMeter.LOCATION);
        assertArrayEquals(new byte[]{PowerMeter.LEFT_CRANK}, data(PowerMeter.LOCATION).get(0));
    }

    @Test
    public void trainerTakesWheelSizeAndErgTargetAndSendsIndoorBikeData() throws RemoteException {
        SmartTrainer trainer = new SmartTrainer("00:11:22:33:44:03", "Trainer", -55);
        trainer.powerOn(context);
        connect(trainer, 13, SmartTrainer.FITNESS_MACHINE, SmartTrainer.INDOOR_BIKE, SmartTrainer.MACHINE_CONTROL);

        write(13, SmartTrainer.VENDOR, SmartTrainer.WHEEL, SmartTrainer.wheelBytes(2105));
        read(13, SmartTrainer.VENDOR, SmartTrainer.WHEEL);
        assertArrayEquals(SmartTrainer.wheelBytes(2105), data(SmartTrainer.WHEEL).get(0));

        write(13, SmartTrainer.FITNESS_MACHINE, SmartTrainer.MACHINE_CONTROL, new byte[]{0x05, (byte) 200, 0});
        assertArrayEquals(new byte[]{(byte) 0x80, 0x05, 1}, data(SmartTrainer.MACHINE_CONTROL).get(0));

        trainer.ride(30.0, 85, 200);
        run(100);
        IndoorBikeData bike = new IndoorBikeData();
        bike.update(values(SmartTrainer.INDOOR_BIKE, data(SmartTrainer.INDOOR_BIKE).get(0)));
        assertEquals(30.0, bike.speed, 0.001);
        assertEquals(85.0, bike.cadence, 0.001);
        assertEquals(200.0, bike.power, 0.001);
        assertEquals(8.0, bike.distance, 0.001);
    }

    /** Writes a frame to the own service and gives back the frames the device answered with. */
    List<VariablePage> frames(int key, byte[] frame) throws RemoteException {
        Bundle b = new Bundle();
        b.putString("sendsvr", FrameDevice.OWN_SERVICE.toString());
        b.putString("sendchar", FrameDevice.OWN_FRAMES.toString());
        b.putByteArray("senddata", frame);
        send(65535, key, b);
        run(100);
        take(4);
        List<VariablePage> pages = new ArrayList<>();
        for (byte[] value : data(FrameDevice.OWN_FRAMES)) {
            assertEquals(ByteUtils.checksum(value, value.length - 1), value[0] & 0x1F);
            pages.add(PacketCodec.decode(value));
        }
        return pages;
    }

    /** A file read as BaseDirectoryTransfer takes it: 0x81 with the length, then chunks in sequence. */
    byte[] readFile(int key, int id) throws RemoteException {
        List<VariablePage> pages = frames(key, PacketCodec.readRequest(id));
        assertEquals(0x81, pages.get(0).status & 0xFF);
        assertEquals(id, PacketCodec.readId(pages.get(0).payload));
        int length = PacketCodec.readId(Arrays.copyOfRange(pages.get(0).payload, 6, 8));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int sequence = 0;
        for (VariablePage chunk : pages.subList(1, pages.size())) {
            assertEquals(3, chunk.status);
            sequence = ByteUtils.nextSequence(sequence, chunk.payload.length, file.size(), length);
            assertEquals(sequence, chunk.pageNumber & 0xE0);
            file.write(chunk.payload, 0, chunk.payload.length);
        }
        assertEquals(0xE0, sequence);
        assertEquals(length, file.size());
        return file.toByteArray();
    }

    @Test
    public void powerMeterListsReadsAndErasesFilesOverFrames() throws RemoteException {
        PowerMeter meter = new PowerMeter("00:11:22:33:44:01", "Crank R", -60, true);
        byte[] ride = new byte[40];
        for (int i = 0; i < ride.length; i++) ride[i] = (byte) (i * 7);
        meter.addFile(5, ride);
        meter.powerOn(context);
        connect(meter, 14, FrameDevice.OWN_SERVICE, FrameDevice.OWN_FRAMES);

        byte[] directory = readFile(14, 0);
        assertEquals(32, directory.length);
        assertEquals(16, PacketCodec.parseHeader(directory).eventCount);
        Record entry = PacketCodec.parseEntry(Arrays.copyOfRange(directory, 16, 32));
        assertEquals(5, entry.settings.interval);
        assertEquals(0x80, entry.settings.flags);
        assertEquals(4, entry.settings.type);
        assertEquals(40, entry.revision);

        assertArrayEquals(ride, readFile(14, 5));

        List<VariablePage> erase = frames(14, PacketCodec.encode(PacketCodec.buildPacket(3, 1, 11, 4, new byte[]{5, 0})));
        assertEquals(0x84, erase.get(0).status & 0xFF);
        assertEquals(0x05, erase.get(1).status & 0xFF);
        assertEquals(16, readFile(14, 0).length);
    }

    @Test
    public void bridgeReportsSensorsInRangeAndKeepsItsSettings() throws RemoteException {
        SensorBridge bridge = new SensorBridge("00:11:22:33:44:04", "Bridge", -65);
        bridge.addSensor(0x78, 4321);
        bridge.powerOn(context);
        connect(bridge, 15, FrameDevice.OWN_SERVICE, FrameDevice.OWN_FRAMES);

        List<VariablePage> search = frames(15, PacketCodec.encode(PacketCodec.buildPacket(3, 1, 3, 3, new byte[0])));
        assertEquals(0x83, search.get(0).status & 0xFF);
        assertEquals(1, search.get(1).status);
        assertEquals(0x78, search.get(1).payload[11]);
        assertEquals(4321, PacketCodec.readId(Arrays.copyOfRange(search.get(1).payload, 12, 14)));

        byte[] settings = new byte[30];
        for (int i = 0; i < settings.length; i++) settings[i] = (byte) (100 + i);
        assertEquals(0x82, frames(15, PacketCodec.buildHeader(settings.length, SensorBridge.SETTINGS_FILE, 1)).get(0).status & 0xFF);
        List<VariablePage> answers = new ArrayList<>();
        for (byte[] frame : PacketCodec.readValue(settings, 1)) answers.addAll(frames(15, frame));
        assertEquals(0x83, answers.get(0).status & 0xFF);
        assertArrayEquals(settings, readFile(15, SensorBridge.SETTINGS_FILE));
    }
}
