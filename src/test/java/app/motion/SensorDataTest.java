/*
 * Feeds hand-built characteristic values through the motion protocol parsers and checks the keys
 * they expose. The cases cover heart rate, cycling speed and cadence, cycling power, running speed
 * and cadence, indoor bike data, control-point replies and status values. Each test builds a
 * one-entry map keyed by characteristic UUID with value(), passes it to update or a parse method,
 * and reads the result with getInt, getDouble and getKeys. Several tests feed a second value to
 * the same object to show which keys survive it.
 */
package app.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.motion.protocol.BcpStatus;
import app.motion.protocol.BikeSensorData;
import app.motion.protocol.CyclingSpeedCadenceData;
import app.motion.protocol.HeartRateData;
import app.motion.protocol.IndoorBikeData;
import app.motion.protocol.RunningSpeedData;
import app.motion.protocol.StatusData;

import org.junit.Test;

import java.util.HashMap;

/** Characteristic values decoded into the keys the app reads. */
public class SensorDataTest {

    /**
     * Each int is cast to byte, so tests can write unsigned hex such as 0xFB while the parsers
     * receive signed bytes.
     */
    static HashMap<String, byte[]> value(String uuid, int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        HashMap<String, byte[]> map = new HashMap<>();
        map.put(uuid, b);
        return map;
    }

    @Test
    public void heartRateMeasurement() {
        HeartRateData hr = new HeartRateData();
        // 8-bit bpm 72, contact detected (bits 1-2 = 3), energy 300 J, two RR intervals.
        hr.update(value("00002a37-0000-1000-8000-00805f9b34fb", 0x1E, 72, 0x2C, 0x01, 0x00, 0x04, 0x10, 0x04));
        assertEquals(72, hr.getInt("bpm"));
        assertEquals(3, hr.getInt("scontact"));
        assertEquals(300, hr.getInt("joule"));
        assertEquals(2, hr.getInt("crrint"));
        assertEquals(1040, hr.getInt("rrint1"));
        assertTrue(hr.getKeys().contains("rrint0"));

        // 16-bit bpm, no RR: the count drops to 0.
        hr.update(value("00002a37-0000-1000-8000-00805f9b34fb", 0x01, 0x2C, 0x01));
        // Flags 0x01 make 0x2C,0x01 a 16-bit bpm of 300. With bits 1-2 clear, the contact status
        // drops to 0.
        assertEquals(300, hr.getInt("bpm"));
        assertEquals(0, hr.getInt("crrint"));
        assertEquals(0, hr.getInt("scontact"));
    }

    @Test
    public void speedAndCadence() {
        CyclingSpeedCadenceData csc = new CyclingSpeedCadenceData();
        // Flags 0x03 carry wheel and crank data. Wheel revolutions are four bytes (0x2710 =
        // 10000). Event times count in 1/1024 s: 0x0800 = 2048 gives 2.0 and 0x0400 gives 1.0.
        // Crank revolutions 0x64 give 100.
        csc.update(value("00002a5b-0000-1000-8000-00805f9b34fb", 0x03, 0x10, 0x27, 0, 0, 0x00, 0x08, 0x64, 0, 0x00, 0x04));
        assertEquals(10000, csc.getInt("bsc_wrev"));
        assertEquals(2.0, csc.getDouble("bsc_wrevtime"), 1e-9);
        assertEquals(100, csc.getInt("bsc_crev"));
        assertEquals(1.0, csc.getDouble("bsc_crevtime"), 1e-9);

        // Crank data alone starts at byte 1.
        csc.update(value("00002a5b-0000-1000-8000-00805f9b34fb", 0x02, 0x65, 0, 0x00, 0x08));
        assertEquals(101, csc.getInt("bsc_crev"));
        // Keys from the earlier wheel data do not carry over to a crank-only value.
        assertFalse(csc.getKeys().contains("bsc_wrev"));
    }

    @Test
    public void cyclingPowerMeasurement() {
        BikeSensorData power = new BikeSensorData();
        // Flags: balance and crank data; power -5 W (signed), balance 100, 20 cranks at 2 s.
        power.update(value("00002a63-0000-1000-8000-00805f9b34fb", 0x21, 0x00, 0xFB, 0xFF, 100, 20, 0, 0x00, 0x08));
        // Bytes 0xFB,0xFF form 0xFFFB, which read as a signed 16-bit value is -5. The crank time
        // 0x0800/1024 is 2.0 s.
        assertEquals(-5, power.getInt("bike_power"));
        assertEquals(100, power.getInt("bike_balance"));
        assertEquals(20, power.getInt("bike_crev"));
        assertEquals(2.0, power.getDouble("bike_crevtime"), 1e-9);
        assertFalse(power.getKeys().contains("bike_wrev"));
    }

    @Test
    public void runningSpeedAndCadence() {
        RunningSpeedData rsc = new RunningSpeedData();
        // Speed 2.5 m/s, cadence 80, stride 1.5 m, distance 1234.5 m, running (bit 2 set).
        rsc.update(value("00002a53-0000-1000-8000-00805f9b34fb", 0x07, 0x80, 0x02, 80, 150, 0, 0x39, 0x30, 0, 0));
        // Speed 0x0280 = 640/256 = 2.5. Stride 150/100 = 1.5. Distance 0x3039 = 12345/10 = 1234.5.
        // The set running bit gives rsc_walk 0.
        assertEquals(2.5, rsc.getDouble("rsc_speed"), 1e-9);
        assertEquals(80, rsc.getInt("rsc_cadence"));
        assertEquals(1.5, rsc.getDouble("rsc_stride"), 1e-9);
        assertEquals(1234.5, rsc.getDouble("rsc_dist"), 1e-9);
        assertEquals(0, rsc.getInt("rsc_walk"));

        rsc.update(value("00002a53-0000-1000-8000-00805f9b34fb", 0x00, 0x00, 0x01, 60));
        // Flags 0 clear the running bit, so rsc_walk becomes 1.
        assertEquals(1, rsc.getInt("rsc_walk"));
    }

    @Test
    public void indoorBikeDataSkipsTheFieldsItDoesNotRead() {
        IndoorBikeData bike = new IndoorBikeData();
        // Speed 12.5, average speed, cadence 85, resistance and power 250 W.
        bike.update(value("00002ad2-0000-1000-8000-00805f9b34fb", 0x66, 0x00, 0xE2, 0x04, 0x10, 0x04, 170, 0, 0x05, 0x00, 0xFA, 0x00));
        // Flags 0x66 set bits 1, 2, 5 and 6. Speed 0x04E2 = 1250/100 = 12.5. The average speed
        // 0x0410 and the resistance 0x0005 are skipped. Cadence 170 in half units is 85, and power
        // 0x00FA is 250.
        assertEquals(12.5, bike.getDouble("indbike_speed"), 1e-9);
        assertEquals(85.0, bike.getDouble("indbike_cad"), 1e-9);
        assertEquals(250, bike.getInt("indbike_pwr"));
    }

    @Test
    public void controlPointReplyAndStatus() {
        BcpStatus bcp = new BcpStatus();
        // Reply (0x20) to "request crank length" (5), success, 171.1 mm as 1711.
        bcp.parseBcpCharacteristic(value("00002a66-0000-1000-8000-00805f9b34fb", 0x20, 0x05, 0x01, 0xAF, 0x06));
        // The value 0xAF,0x06 read little-endian is 0x06AF = 1711.
        assertEquals(1711, bcp.getInt("bcpcranklen"));
        assertTrue(bcp.getKeys().contains("bcpcranklen"));

        // A failed reply only reports its status.
        bcp.parseBcpCharacteristic(value("00002a66-0000-1000-8000-00805f9b34fb", 0x20, 0x0C, 0x03, 0x10, 0x00));
        assertEquals(3, bcp.getInt("bcpstatus"));
        // The trailing 0x10,0x00 of the failed reply is not stored under bcpoffset.
        assertFalse(bcp.getKeys().contains("bcpoffset"));

        StatusData status = new StatusData();
        HashMap<String, byte[]> chars = value("rstatus", 1);
        // Bytes 8-13 hold three little-endian 16-bit fields, 3, 2 and 1. They combine as 1*10000 +
        // 2*100 + 3 = 10203.
        chars.put("v422", new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 2, 0, 1, 0});
        status.parseCharacteristics(chars);
        assertEquals(1, status.getInt("rstatus"));
        // wstatus was never put in the map and reads as -1.
        assertEquals(-1, status.getInt("wstatus"));
        assertEquals(10203, status.getInt("v422"));
        // a field of 128 or more is read unsigned: 1.2.200
        chars.put("v422", new byte[] {0, 0, 0, 0, 0, 0, 0, 0, (byte) 200, 0, 2, 0, 1, 0});
        status.parseCharacteristics(chars);
        // 1*10000 + 2*100 + 200 = 10400. The packed number stops being unique once a field reaches
        // 100.
        assertEquals(10400, status.getInt("v422"));
        assertEquals("1.2.200", status.getString("v422"));
    }
}
