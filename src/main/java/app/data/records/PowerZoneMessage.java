/*
 * Builds the power-zone FIT message layout once, when the class loads. A static Mesg keyed by
 * MesgNum.POWER_ZONE gets three field definitions, each with a field number, base type, scale 1.0,
 * offset 0.0 and units.
 */
package app.data.records;

import com.garmin.fit.MesgNum;

/**
 * Implements the PowerZone FIT message.
 */
public class PowerZoneMessage extends Mesg {

    // ===== Static initialization ========//
    static final public Mesg powerZone = new Mesg("power_zone", MesgNum.POWER_ZONE);

    static{
        // Field 254 - message_index
        powerZone.fields.add(new Field("message_index", 254, Fit.BASE_UINT16, 1.0, 0.0, "", false));

        // Field 1 - high_value
        powerZone.fields.add(new Field("high_value", 1, Fit.BASE_UINT16, 1.0, 0.0, "watts", false));

        // Field 2 - name
        powerZone.fields.add(new Field("name", 2, Fit.BASE_STRING, 1.0, 0.0, "", false));
    }

    // ===== Constructor ========//
    protected PowerZoneMessage() {
        // The fields declared above belong to the static powerZone instance, not to the objects
        // built here.
        super(null);
    }
}
