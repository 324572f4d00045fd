package app.data.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgNum;

import org.junit.Test;

public class MesgRegistryTest {

    @Test
    public void messageBuiltThroughTheRegistryReadsBack() {
        Mesg record = MesgRegistry.createMesg(MesgNum.RECORD);
        assertEquals("record", record.name);
        // heart_rate (3) and speed (6, scale 1000) are created from the profile on first set.
        record.setFieldValue(3, 0, 150, 65535);
        record.setFieldValue(6, 0, 8.25f, 65535);
        assertEquals(Short.valueOf((short) 150), record.getFieldShortValue(3, 0, 65535));
        assertEquals(8.25f, record.getFieldFloatValue(6, 0, 65535), 1e-6f);
        assertEquals(Long.valueOf(8250), record.getField(6).values.get(0));

        // A copy keeps only the fields that hold values.
        Mesg copy = new Mesg(record);
        assertEquals(2, copy.fields.size());
        assertNull(MesgRegistry.createMesg(MesgNum.RECORD).getField(3));
    }

    @Test
    public void customMessageAndUnknownNumbers() {
        Mesg log = MesgRegistry.createMesg(65296);
        log.setFieldValue(29, 0, 0x12345678L, 65535);
        assertEquals(2, MesgRegistry.createField(65296, 29).bitFields.size());
        assertEquals(Long.valueOf(0x12345678L), log.getFieldLongValue(29, 0, 65535));

        assertEquals("unknown", MesgRegistry.createMesg(9999).name);
        assertEquals("unknown", MesgRegistry.createField(MesgNum.RECORD, 250).name);
    }

    @Test(expected = FitRuntimeException.class)
    public void invalidSubfieldIndexIsRefused() {
        MesgRegistry.createMesg(MesgNum.RECORD).setFieldValue(3, 0, 150, 7);
    }
}
