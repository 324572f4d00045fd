/*
 * Keeps the shared message templates in MESGS and hands out new objects by global message number,
 * so callers never receive a template itself. Both lookups scan MESGS in array order and use the
 * first entry whose num matches.
 */
package app.data.records;

public class MesgRegistry {
    public static final Mesg[] MESGS = {
            ProfileMesg0.MESG,
            ProfileMesg1.MESG,
            ProfileMesg2.MESG,
            ProfileMesg3.MESG,
            ProfileMesg4.MESG,
            ProfileMesg5.MESG,
            ProfileMesg6.MESG,
            SessionInfo.MESG,
            DeviceSettings.deviceSettings,

            ProfileMesg9.MESG,
            ProfileMesg10.MESG,
            ProfileMesg11.MESG,
            DeviceTracker.MESG,
            ProfileMesg13.MESG,
            ProfileMesg14.MESG,
            HrZoneMessage.hrZone,
            ProfileMesg16.MESG,
            ProfileMesg17.MESG,

            PowerZoneMessage.powerZone,
            ProfileMesg19.MESG,
            ProfileMesg20.MESG,
            FindView.MESG,
            ProfileMesg22.MESG,
            ProfileMesg23.MESG,
            ProfileMesg24.MESG,
            ProfileMesg25.MESG,
            WorkoutControlsFragment.MESG,

            ProfileMesg27.MESG,
            ProfileMesg28.MESG,
            ProfileMesg29.MESG,
            ProfileMesg30.MESG,
            ProfileMesg31.MESG,
            WorkoutMesg.WORKOUT,
            ProfileMesg33.MESG,
            ProfileMesg34.MESG,
            ProfileMesg35.MESG,

            ProfileMesg36.MESG,
            ProfileMesg37.MESG,
            ProfileMesg38.MESG,
            ProfileMesg39.MESG,
            MemoGlobMesg.MEMO_GLOB,
            ProfileMesg41.MESG,
            SensorLog.sensorLog,
            ProfileMesg43.MESG,
            ProfileMesg44.MESG,

            ProfileMesg45.MESG,
            ProfileMesg46.MESG,
            ProfileMesg47.MESG,
            ProfileMesg48.MESG
    };

    /**
     * An unknown number gives a fresh Mesg named "unknown" with that number and no fields; a known
     * number gives a copy that, through the copy constructor, keeps only fields holding values.
     */
    public static Mesg createMesg(int num) {
        for (int i = 0; i < MESGS.length; i++) {
            if (MESGS[i].num == num) {
                return new Mesg(MESGS[i]);
            }
        }

        return new Mesg("unknown", num);
    }

    /**
     * For a known message number, that template's field with fieldNum goes through the Field copy
     * constructor; for an unknown one, a placeholder named "unknown" carrying the requested field
     * number is built.
     */
    public static Field createField(int num, int fieldNum) {
        for (int i = 0; i < MESGS.length; i++) {
            if (MESGS[i].num == num) {
                return new Field(MESGS[i].getField(fieldNum));
            }
        }

        return new Field("unknown", fieldNum, 0, 1, 0, "", false);
    }
}
