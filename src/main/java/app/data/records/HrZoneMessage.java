package app.data.records;

import com.garmin.fit.MesgNum;

/**
 * Implements the HRZone FIT message.
 */
public class HrZoneMessage extends Mesg {
    // ===== Static initialization ========//
    static final public Mesg hrZone = new Mesg("hr_zone", MesgNum.HR_ZONE);

    static{
        // Field 254 - message_index
        hrZone.fields.add(new Field("message_index", 254, Fit.BASE_UINT16, 1.0, 0.0, "", false));

        // Field 1 - high_bpm
        hrZone.fields.add(new Field("high_bpm", 1, Fit.BASE_UINT8, 1.0, 0.0, "bpm", false));

        // Field 2 - name
        hrZone.fields.add(new Field("name", 2, Fit.BASE_STRING, 1.0, 0.0, "", false));

    }

    // ===== Constructor ========//
    protected HrZoneMessage() {
        // Instances pass null to Mesg. The field layout is defined once on the static hrZone
        // message: message_index, high_bpm, and name.
        super(null);
    }
}
