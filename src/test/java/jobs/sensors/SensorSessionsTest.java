/*
 * Reaches PowerMeter, HeartRateMonitor, SmartTrainer and SensorBridge devices through
 * MonitorClient, the client the app itself uses. bindMonitor() hosts the monitor service and waits
 * for the client to connect. Each test powers devices on, registers a profile or session whose
 * state pairs land in states, and collects every decoded DataSource in received. value(), status()
 * and latest() read the newest matching entry and return null until one exists, so await() can
 * poll them. Covered are scanning, heart rate, cycling power, the trainer's services, file listing
 * and transfer, time sync with a resent frame, and bridge pairing.
 */
package jobs.sensors;

import static jobs.sensors.StandInLinks.await;
import static jobs.sensors.StandInLinks.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import app.ble.profile.BleService;
import app.ble.profile.CyclingPowerService;
import app.ble.profile.DeviceSession2;
import app.ble.profile.HeartRateDevice;
import app.ble.profile.MonitorClient;
import app.ble.profile.ResultListener;
import app.ble.profile.ScanCallback2;
import app.devices.DeviceManager;
import app.motion.device.PageCodec;
import app.motion.device.VariablePage;
import app.motion.protocol.BcpStatus;
import app.motion.protocol.BikeSensorData;
import app.motion.protocol.DataListener;
import app.motion.protocol.DataSource;
import app.motion.protocol.HeartRateData;
import app.motion.protocol.IndoorBikeData;
import app.trainer.ble.DeviceInfo;
import app.trainer.ble.TrainerConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.sensors.FrameDevice;
import standin.sensors.HeartRateMonitor;
import standin.sensors.PowerMeter;
import standin.sensors.Sensor;
import standin.sensors.SensorBridge;
import standin.sensors.SmartTrainer;

/**
 * The stand-in sensors reached the way the app reaches them: MonitorClient binds
 * FitnessDeviceMonitorService, the app's profiles and sessions register, read, write, and get the
 * notifications decoded into their data sources.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorSessionsTest {
    Application app;
    MonitorClient client;
    final List<DataSource> received = new ArrayList<>();
    final DataListener collect = received::add;
    final List<int[]> states = new ArrayList<>();
    final ResultListener state = (status, newState) -> states.add(new int[]{status, newState});

    @Before
    public void bindMonitor() {
        app = RuntimeEnvironment.getApplication();
        StandInLinks.hostMonitor(app);
        client = MonitorClient.getInstance(app);
        run(100);
        assertTrue(client.connected);
    }

    /** The latest value a listener got under key (device information, files, statuses). */
    byte[] value(String key) {
        // Searches newest first, so a later value under the same key wins; null until any listener
        // has delivered the key.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getKeys().contains(key)) return received.get(i).getBytes(key);
        }
        return null;
    }

    /** The latest status under key, read as FileSaver reads it. */
    Integer status(String key) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getKeys().contains(key)) return received.get(i).getInt(key);
        }
        return null;
    }

    <T extends DataSource> T latest(Class<T> type) {
        // Same newest-first search, but matched by DataSource class instead of key.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (type.isInstance(received.get(i))) return type.cast(received.get(i));
        }
        return null;
    }

    void connect(BleService profile) {
        profile.register(state);
        // A profile counts as connected once the listener has reported status 0 with state 2.
        await(() -> states.stream().filter(s -> s[0] == 0 && s[1] == 2).findFirst().orElse(null));
    }

    @Test
    public void scanFindsEachSensorWithWhatItAdvertises() {
        PowerMeter meter = new PowerMeter("00:11:22:33:44:01", "Crank R", -60, true);
        HeartRateMonitor hrm = new HeartRateMonitor("00:11:22:33:44:02", "Heart", -70);
        SmartTrainer trainer = new SmartTrainer("00:11:22:33:44:03", "Trainer", -55);
        meter.powerOn(app);
        hrm.powerOn(app);
        trainer.powerOn(app);
        HashMap<String, ScanCallback2.ScanRecord> found = new HashMap<>();
        // A 1000 ms scan period ends the scan soon, which is what the await below waits for.
        client.scanPeriod = 1000;
        assertTrue(client.startScan(records -> records.forEach(r -> found.put(r.address, r)), false));
        run(100);
        // The power reading is set while the scan runs, so the meter's advertisement carries 250 W
        // and 90 rpm into the scan record.
        meter.power(250, 90);
        await(() -> client.isScanning() ? null : true);

        ScanCallback2.ScanRecord power = found.get(meter.address);
        assertEquals(ScanCallback2.DeviceType.CYCLINGPOWERMETER, power.deviceType);
        assertEquals(ScanCallback2.DriveMode.DRIVE, power.driveMode);
        assertEquals(250, power.power);
        assertEquals(90, power.cadence);
        assertEquals("Crank R", power.name);
        assertEquals(-60, power.rssi);
        assertEquals(ScanCallback2.DeviceType.HEARTRATEMONITOR, found.get(hrm.address).deviceType);
        assertEquals(ScanCallback2.DeviceType.STACTRAINER, found.get(trainer.address).deviceType);
    }

    @Test
    public void heartRateMonitorConnectsReadsTakesANameAndNotifies() {
        HeartRateMonitor hrm = new HeartRateMonitor("00:11:22:33:44:02", "Heart", -70);
        hrm.powerOn(app);
        HeartRateDevice device = new HeartRateDevice(client, hrm.address, "Heart");
        device.addListener(collect);
        connect(device);

        hrm.battery(64);
        device.enableBattery();
        assertArrayEquals(new byte[]{64}, await(() -> value("lvlbat")));
        // The name written to the GAP device-name characteristic comes back through enableGap()
        // under the key "dngap".
        client.writeCharacteristic(device, "Chest".getBytes(), Sensor.GAP.toString(), Sensor.DEVICE_NAME.toString());
        device.enableGap();
        assertEquals("Chest", new String(await(() -> value("dngap"))));

        hrm.heartRate(142, 820);
        HeartRateData hr = await(() -> latest(HeartRateData.class));
        assertEquals(142, hr.bpm);
        // The 820 from heartRate() arrives as the first RR interval.
        assertEquals(Integer.valueOf(820), hr.rrIntervals.get(0));
    }

    @Test
    public void powerMeterAnswersOffsetCompensationAndNotifiesPower() {
        PowerMeter meter = new PowerMeter("00:11:22:33:44:01", "Crank L", -60, false);
        meter.powerOn(app);
        CyclingPowerService power = new CyclingPowerService(client, meter.address);
        power.addListener(collect);
        connect(power);

        meter.zeroOffset(1711);
        power.enableFeatureNotify();
        assertEquals(1711, await(() -> latest(BcpStatus.class)).offset);

        meter.power(310, 95);
        // Two power updates make two crank events: the latest data holds 305 W and 2 revolutions,
        // and the event time is 2 × (61440 / 95) = 2 × 646 = 1292 in integer division.
        meter.power(305, 95);
        run(100);
        BikeSensorData data = latest(BikeSensorData.class);
        assertEquals(305, data.power);
        assertEquals(2, data.crankRevs);
        assertEquals(2 * (61440 / 95), data.crankRevTime);

        // Clearing received makes sure the BikeSensorData awaited next comes from the location
        // read and not from the earlier notifications.
        received.clear();
        client.readCharacteristic(power, PowerMeter.CYCLING_POWER.toString(), PowerMeter.LOCATION.toString());
        assertEquals(PowerMeter.LEFT_CRANK, await(() -> latest(BikeSensorData.class)).sensorLocation);
    }

    @Test
    public void trainerConnectsItsThreeServicesAndTakesWheelSizeAndErgTarget() {
        SmartTrainer trainer = new SmartTrainer("00:11:22:33:44:03", "Trainer", -55);
        trainer.powerOn(app);
        // Clearing the singleton gives this test a fresh DeviceManager rather than one left by
        // another test.
        DeviceManager.instance = null;
        DeviceManager manager = DeviceManager.getInstance();
        manager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        TrainerConnector connector = manager.getSensor();
        connector.connect(client, trainer.address);
        await(() -> connector.serviceCReady ? true : null);
        DeviceInfo info = connector.flightData;
        // The trainer reports 2096, which also reaches the static wheelSize as text.
        await(() -> info.wheelRevs == 2096 ? true : null);
        assertEquals("Trainer", info.deviceName);
        assertEquals(1.0f, info.mvpv, 0.0001f);
        assertEquals("2096", DeviceManager.FlightDeviceInfo.wheelSize);
        assertEquals("CONNECTED", DeviceManager.FlightDeviceInfo.state);

        // the wheel settings' write and read back, and the ride settings' ERG target
        BleService vendor = connector.connection;
        // The written wheel size of 2105 only shows in DeviceInfo after the read back.
        vendor.gatt.writeCharacteristic(vendor, SmartTrainer.wheelBytes(2105), SmartTrainer.VENDOR.toString(), SmartTrainer.WHEEL.toString());
        vendor.gatt.readCharacteristic(vendor, SmartTrainer.VENDOR.toString(), SmartTrainer.WHEEL.toString());
        await(() -> info.wheelRevs == 2105 ? true : null);
        connector.sendInitCommand();
        // The second and third bytes carry 200 low byte first, which comes back as the ERG value
        // 200.
        vendor.gatt.writeCharacteristic(vendor, new byte[]{0x05, (byte) 200, 0}, "00001826-0000-1000-8000-00805f9b34fb", "00002ad9-0000-1000-8000-00805f9b34fb");
        await(() -> "erg".equals(DeviceInfo.fecData.mode) ? true : null);
        assertEquals(200, DeviceInfo.fecData.erg.value);

        connector.serviceTwo.addListener(collect);
        trainer.ride(30.0, 85, 200);
        IndoorBikeData bike = await(() -> latest(IndoorBikeData.class));
        assertEquals(30.0, bike.speed, 0.001);
        assertEquals(200.0, bike.power, 0.001);
    }

    /** A session on the device's own frame service (its UUIDs, blank in the app, given here). */
    DeviceSession2 frameSession(FrameDevice device) {
        DeviceSession2 session = StandInLinks.ownService(new DeviceSession2(client, device.address, null));
        session.addListener(collect);
        connect(session);
        return session;
    }

    @Test
    public void powerMeterListsReadsAndErasesItsFiles() throws Exception {
        PowerMeter meter = new PowerMeter("00:11:22:33:44:01", "Crank R", -60, true);
        byte[] ride = new byte[40];
        for (int i = 0; i < ride.length; i++) ride[i] = (byte) (i * 7);
        meter.addFile(5, ride);
        meter.powerOn(app);
        DeviceSession2 session = frameSession(meter);

        // Transfer 0 reads the directory, which arrives under "rddata".
        session.beginTransfer(0);
        await(() -> value("rddata"));
        assertEquals(1, session.getEntryCount());
        // Selecting entry 0 lets the flags and type be read: 0x80 and 4, as for an activity file.
        session.directoryIndex = 0;
        assertEquals(0x80, session.getSelectedFlags());
        assertEquals(4, session.getSelectedType());

        File file = new File(app.getFilesDir(), "ride.fit");
        session.beginReceive(file, 5);
        // Status 1 is the result the test expects for a completed read, after which the saved
        // bytes match.
        assertEquals(Integer.valueOf(1), await(() -> status("rstatus")));
        assertArrayEquals(ride, Files.readAllBytes(file.toPath()));

        // a file the meter doesn't hold: the read fails with -10
        received.clear();
        session.beginReceive(new File(app.getFilesDir(), "none.fit"), 9);
        assertEquals(Integer.valueOf(-10), await(() -> status("rstatus")));

        // onTransferResult(5) erases file 5 from the meter and reports status 1 under "rmstatus".
        session.onTransferResult(5);
        assertEquals(Integer.valueOf(1), await(() -> status("rmstatus")));
        assertFalse(meter.files.containsKey(5));
    }

    /**
     * The clock goes to the meter as seconds since 1989-12-31 00:00 UTC, low byte first. A frame
     * queued while the time frame waits for its answer waits too, so the time frame, lost once, is
     * sent again.
     */
    @Test
    public void theTimeReachesTheMeterAndALostFrameIsSentAgain() {
        List<byte[]> times = new ArrayList<>();
        PowerMeter meter = new PowerMeter("00:11:22:33:44:01", "Crank R", -60, true) {
            @Override
            protected boolean onCommand(int group, int command, VariablePage page) {
                // Only group 8 frames are intercepted: the first is recorded and left unanswered,
                // and each later one gets a reply with the command's top bit set.
                if (group != 8) return super.onCommand(group, command, page);
                times.add(page.payload);
                if (times.size() > 1) send(group, command | 0x80, new byte[0]);
                return true;
            }
        };
        meter.powerOn(app);
        DeviceSession2 session = frameSession(meter);
        // 0x12345678 seconds after the device epoch are expected as payload bytes 78 56 34 12.
        session.sendTime(FrameDevice.EPOCH_MILLIS + 0x12345678 * 1000L);
        await(() -> times.isEmpty() ? null : true);
        // The request frame queues behind the unanswered time frame, and the await waits until the
        // time frame arrives a second time.
        session.sendRequest();
        await(() -> times.size() > 1 ? true : null);
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, times.get(1));
    }

    @Test
    public void bridgeListsSensorsInRangeAndKeepsThePairing() {
        SensorBridge bridge = new SensorBridge("00:11:22:33:44:04", "Bridge", -65);
        bridge.addSensor(0x78, 4321);
        bridge.powerOn(app);
        DeviceSession2 session = frameSession(bridge);

        // the ANT+ search as the pairing screen starts it, and its end after the search time
        List<String> names = new ArrayList<>();
        // These fields are set as the pairing screen sets them before a search: no run in
        // progress, a callback for the names, empty code collections and a pending flush.
        session.running = false;
        session.pendingCallback = names::addAll;
        session.selectedCodes = new ArrayList<>();
        session.codeByName = new HashMap<>();
        session.flushPending = true;
        session.sendPacket(PageCodec.buildRequestSmall());
        // Waits until the search has put at least one code into selectedCodes.
        await(() -> session.selectedCodes.isEmpty() ? null : true);
        // The flush hands the found names to pendingCallback, so names gets one entry.
        session.flushSelectedCodes();
        assertEquals(1, names.size());
        // The code packs type and number: 0x78 << 16 | 4321 = 7864320 + 4321 = 7868641.
        assertEquals(Integer.valueOf(0x78 << 16 | 4321), session.codeByName.get(names.get(0)));

        assertTrue(session.pairDevice(names.get(0)));
        session.setPairingMode(1);
        // The pairing-mode write is done once a status arrives under "wstatus".
        await(() -> value("wstatus"));
        session.clearPairings();
        // Reading the settings file fills packetSet, whose power entry shows the sensor's number
        // 4321 and type 0x78.
        session.beginTransfer(SensorBridge.SETTINGS_FILE);
        await(() -> value("rstatus"));
        assertEquals(4321, session.packetSet.summary.power.value);
        assertEquals(0x78, session.packetSet.summary.power.type);
    }
}
