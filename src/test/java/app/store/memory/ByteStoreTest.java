package app.store.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.HashMap;

public class ByteStoreTest {

    @Test
    public void readsByteZeroUnsignedOrSignExtended() {
        ByteStore store = new ByteStore("opstatus");
        assertEquals(0, store.getUnsignedByte("opstatus"));
        assertNull(store.getBytes("opstatus"));

        store.values = new HashMap<>();
        store.values.put("opstatus", new byte[] {(byte) 0xFF, 1});
        assertEquals(255, store.getUnsignedByte("opstatus"));
        assertEquals(-1L, store.getLong("opstatus"));
        assertEquals("-1", store.getString("opstatus"));
        assertEquals(1, store.getKeys().size());
    }
}
