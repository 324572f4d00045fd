/*
 * Feeds DeviceScanList batches of scan records built from raw advertising bytes and checks what
 * its adapter holds afterwards. Only devices that advertise one of the listed 16-bit service UUIDs
 * and reach minRssi are kept, with the stronger signal first, and each has a description and a row
 * view. A second batch shows that a weaker report for a listed device removes its row.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.ble.profile.ScanCallback2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanListTest {

    /** An advert: the drive UUID (AD type 0x21), then one 16-bit service UUID (AD type 0x02). */
    static byte[] advert(int uuid) {
        // 22 bytes: a length byte and a type byte for each of the two structures (4), plus the
        // 16-byte drive UUID and the 2-byte service UUID.
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(22).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Each AD length counts its type byte plus its data, so 1 + 16 = 17. Writing the least
        // significant half first in little-endian order lays the whole 128-bit UUID out
        // little-endian.
        bb.put((byte) 17).put((byte) 0x21).putLong(ScanCallback2.driveUuidLeast).putLong(ScanCallback2.driveUuidMost);
        // 1 type byte + 2 UUID bytes = 3, and the short is written little-endian like the rest.
        bb.put((byte) 3).put((byte) 0x02).putShort((short) uuid);
        return bb.array();
    }

    @Test
    public void scanResultsBecomeSortedRowsThroughTheFilters() {
        DeviceScanList list = new DeviceScanList(RuntimeEnvironment.getApplication());
        // The Lamp advert carries 0x1234, which is not in this list, so Lamp is filtered out
        // however strong its signal is.
        list.uuids = new short[] {0x180d, 0x1818};
        // Far, at -95, is below this floor and is dropped; the others, at -70, -50 and -40, pass
        // it.
        list.minRssi = -90;
        list.onScanResults(new ArrayList<>(Arrays.asList(
                new ScanCallback2.ScanRecord("HRM", "00:00:00:00:00:01", -70, advert(0x180d)),
                new ScanCallback2.ScanRecord("Power", "00:00:00:00:00:02", -50, advert(0x1818)),
                new ScanCallback2.ScanRecord("Far", "00:00:00:00:00:03", -95, advert(0x1818)),
                new ScanCallback2.ScanRecord("Lamp", "00:00:00:00:00:04", -40, advert(0x1234)))));

        DeviceListAdapter adapter = list.deviceAdapter;
        // Two of the four survive: Far fails minRssi and Lamp fails the UUID filter.
        assertEquals(2, adapter.getCount());
        // Power (-50) comes before HRM (-70), so rows follow signal strength, not name or arrival
        // order.
        assertEquals("Power", adapter.getItem(0).name);
        assertEquals("HRM", adapter.getItem(1).name);
        assertEquals("Heartrate Monitor", adapter.getItem(1).description);

        // A null convertView makes the adapter inflate a fresh row; the FrameLayout serves only as
        // its parent.
        View row = adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("HRM", ((TextView) row.findViewById(ViewIds.device_name)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.findViewById(ViewIds.crank_side_image)).getDrawable());

        // A listed device that falls below minRssi is dropped.
        list.onScanResults(new ArrayList<>(Arrays.asList(
                new ScanCallback2.ScanRecord("Power", "00:00:00:00:00:02", -99, advert(0x1818)))));
        // HRM is absent from this batch and keeps its row; only the re-reported device is judged
        // again.
        assertEquals(1, adapter.getCount());
    }
}
