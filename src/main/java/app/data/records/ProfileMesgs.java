/*
 * Builds template messages from the served FIT SDK's profile. template scans every field number of
 * a message, wraps each defined SDK field in Definition to reach its protected scale and offset,
 * and converts it to the app's Field. Each holder class below keeps one template in a static final
 * field, so the template is built when that class is first used and then reused.
 */
package app.data.records;

import com.garmin.fit.Factory;
import com.garmin.fit.MesgNum;

/**
 * The FIT profile's messages that MesgRegistry lists beside the app's own templates, each built
 * once from the definition in the served FIT SDK: every field's name, number, base type, scale,
 * offset and units.
 */
final class ProfileMesgs {
    static Mesg template(int num) {
        Mesg mesg = new Mesg(Factory.createMesg(num).getName(), num);
        // FIT field numbers are one byte, so 0 to 255 covers every field a message can have.
        for (int fieldNum = 0; fieldNum < 256; fieldNum++) {
            com.garmin.fit.Field field = Factory.createField(num, fieldNum);
            // Numbers whose SDK field is named "unknown" are left out, so the template lists only
            // the profile's defined fields, in ascending field number.
            if (!"unknown".equals(field.getName())) {
                mesg.fields.add(new Definition(field).toField());
            }
        }
        return mesg;
    }

    /** Reads the scale and offset that the SDK keeps protected. */
    static final class Definition extends com.garmin.fit.Field {
        /**
         * Copies the given SDK field so that its definition can be read through the inherited
         * getters.
         */
        Definition(com.garmin.fit.Field field) {
            super(field);
        }

        /**
         * The result has no values, subfields or bit fields. FitDecoder adds the values
         * afterwards, and because subFields stays empty, every read through getSubField uses the
         * main scale and offset.
         */
        Field toField() {
            return new Field(getName(), getNum(), getType(), getScale(), getOffset(), getUnits(), getIsAccumulated());
        }
    }
}

/**
 * The JVM runs each MESG initializer once, on first access of that holder, so only the templates
 * that are used get built.
 */
class ProfileMesg0 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.FILE_ID);
}

class ProfileMesg1 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.FILE_CREATOR);
}

class ProfileMesg2 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.TIMESTAMP_CORRELATION);
}

class ProfileMesg3 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.SOFTWARE);
}

class ProfileMesg4 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.SLAVE_DEVICE);
}

class ProfileMesg5 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.CAPABILITIES);
}

class ProfileMesg6 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.FILE_CAPABILITIES);
}

class ProfileMesg9 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.USER_PROFILE);
}

class ProfileMesg10 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.HRM_PROFILE);
}

class ProfileMesg11 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.SDM_PROFILE);
}

class ProfileMesg13 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.BIKE_PROFILE);
}

class ProfileMesg14 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.ZONES_TARGET);
}

class ProfileMesg16 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.SPEED_ZONE);
}

class ProfileMesg17 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.CADENCE_ZONE);
}

class ProfileMesg19 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.MET_ZONE);
}

class ProfileMesg20 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.SPORT);
}

class ProfileMesg22 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.GOAL);
}

class ProfileMesg23 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.ACTIVITY);
}

class ProfileMesg24 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.LAP);
}

class ProfileMesg25 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.LENGTH);
}

class ProfileMesg27 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.RECORD);
}

class ProfileMesg28 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.EVENT);
}

class ProfileMesg29 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.TRAINING_FILE);
}

class ProfileMesg30 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.HRV);
}

class ProfileMesg31 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.COURSE);
}

class ProfileMesg33 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.WORKOUT_SESSION);
}

class ProfileMesg34 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.SCHEDULE);
}

class ProfileMesg35 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.TOTALS);
}

class ProfileMesg36 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.WEIGHT_SCALE);
}

class ProfileMesg37 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.BLOOD_PRESSURE);
}

class ProfileMesg38 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.MONITORING_INFO);
}

class ProfileMesg39 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.MONITORING);
}

class ProfileMesg41 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.HR);
}

class ProfileMesg43 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.SEGMENT_ID);
}

class ProfileMesg44 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.SEGMENT_LAP);
}

class ProfileMesg45 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.MESG_CAPABILITIES);
}

class ProfileMesg46 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.FIELD_CAPABILITIES);
}

class ProfileMesg47 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.CONNECTIVITY);
}

class ProfileMesg48 {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.WEATHER_CONDITIONS);
}

/**
 * These holders work the same way; the message each one holds is given by the MesgNum passed, not
 * by the class name.
 */
class SessionInfo {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.SESSION);
}

class DeviceTracker {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.DEVICE_INFO);
}

class FindView {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.COURSE_POINT);
}

class WorkoutControlsFragment {
    static final Mesg MESG = ProfileMesgs.template(MesgNum.WORKOUT_STEP);
}
